/*
 * The host's part under Robolectric, which the Android device and its system would otherwise do:
 * it points the app at the stub server on this machine, grants the permissions the user grants,
 * registers the host's services that Robolectric lacks (Google Play billing), and runs the services
 * the app starts (Robolectric only records startService).
 */
package com.cynenia.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.cynenia.stub.server.StubServer;
import com.cynenia.stub.sip.SipServer;
import com.obririo.voip.xmpp.XmppMessengerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The provider's servers, on a free port of 127.0.0.1, fresh for each start. */
    public final StubServer server;
    public final SipServer sipServer;
    public final MarketBillingService billing;
    private ServiceController<XmppMessengerService> xmppService;

    /** Does the host's part before the app loads. */
    public Host(Application app) {
        this.app = app;
        try {
            server = new StubServer().start(0);
            sipServer = new SipServer(server.backend).start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app.getSharedPreferences("com.cynenia.phone.REMOTE_SERVICE", Context.MODE_PRIVATE).edit()
                .putString("target_url", server.url()).putString("stream_url", server.streamUrl()).commit();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        billing = MarketBillingService.register(app);
        // The phone's address book (Android's contacts provider).
        Robolectric.setupContentProvider(HostContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        // Every device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3a1c0d9b7f4a21");
        // Android creates a bound service on the first bindService with BIND_AUTO_CREATE: the app binds
        // it once loaded, and runStartedServices creates it then.
        Intent bind = new Intent(app, XmppMessengerService.class);
        xmppService = Robolectric.buildService(XmppMessengerService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), xmppService.get().onBind(bind));
        // Android's runtime always has a default handler (it reports the crash and ends the process).
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    /** Runs the services started since the last call, one controller per service class. */
    public void runStartedServices() {
        if (xmppService != null && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
            services.put(XmppMessengerService.class.getName(), xmppService.create());
            xmppService = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                services.put(intent.getComponent().getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 0);
        }
    }

    /** Lets the main looper and the started services run until the condition holds; false on time-out. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Ends the services the host created, as the system does when the process ends. */
    public void close() {
        if (xmppService == null) {
            // The app bound its messaging service, so it is loaded: its messaging threads end with the
            // process (else they would queue commands for the next start's service).
            com.cynenia.phone.Softphone.getXmpp().deinit();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        ShadowPjsipFacade.reset();
        sipServer.stop();
        server.stop();
    }

    /** What the screen shows: each visible text, field and button of the activity, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (shown.length() > 0) {
                out.append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
