/*
 * Robolectric tests of three app-wide paths: leaving through the menu's exit item, starting while
 * the contacts permission is denied, and receiving a push message. The exit is observed by
 * installing a security manager that turns System.exit into an exception and records its status.
 * The permission test stores the login the way an earlier sign-in leaves it and answers the
 * permission requests by hand. The push test sends the broadcast that a GCM delivery arrives as.
 */
package com.cynenia.phone;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.cynenia.phone.app.account.CyneniaAccountData;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.utils.CyneniaAppInfo;
import com.obririo.voip.utils.Crypto;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExitPermissionsPushTest extends AppTestBase {

    /** Stands in for the process end: refuses System.exit and records its status. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Volatile, so a status recorded on another thread is seen by the test.
         */
        volatile Integer status;

        /**
         * Allows every other check, so installing the trap blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Recorded before throwing, because the exception stops System.exit from ending the
            // test process.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void exitFromMenuStopsComponentsClearsNotificationsAndEndsProcess() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        await("SIP registered", () -> host.sipServer.isRegistered("alice"));
        // A notification with id 7, posted by the test, that the exit must clear.
        notifications().notify(7, new android.app.Notification());

        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            // Item 6 is the last of the menu's seven items, the exit action; the trap is installed
            // only around this tap.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(6);
        } finally {
            // Removed in the finally block, so later code and tests can exit normally even when
            // the tap throws.
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Unregistration from the SIP server can come after the exit, so it is awaited.
        await("SIP unregistered", () -> !host.sipServer.isRegistered("alice"));
        // The process has ended: Robolectric must not terminate the app a second time at tear-down.
        RuntimeEnvironment.application = null;
    }

    /** Leaves the credentials saved as a sign-in of an earlier run stores them (CyneniaAccountData.setCredentials). */
    private void savedCredentials(String user, String password) throws Exception {
        CyneniaAppInfo.getInstance().setContext(app);
        // getKey is private and static, hence the reflection and the null receiver.
        Method getKey = CyneniaAccountData.class.getDeclaredMethod("getKey");
        getKey.setAccessible(true);
        byte[] key = (byte[]) getKey.invoke(null);
        // Same shape as the stored values: encrypt2 with the app key, then Base64, trimmed of the
        // newline that DEFAULT adds. commit writes synchronously, so the values exist before
        // launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("account_data.username", Base64.encodeToString(Crypto.encrypt2(user, key), Base64.DEFAULT).trim())
                .putString("account_data.password", Base64.encodeToString(Crypto.encrypt2(password, key), Base64.DEFAULT).trim())
                .commit();
    }

    @Test
    public void deniedPermissionsKeepLoginFromRunningUntilATapOnTheBarGrantsThem() throws Exception {
        savedCredentials("alice", "alice123");
        // Denied before launch, so the app sees the permission missing from the start.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = launch();
        await("toast", () -> "Permissions denied".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Softphone.getAccountManager().isLoggedOut());
        assertFalse(backend.hasSession("alice"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.permission_bar).getVisibility());

        // The user answers the request with a denial, then taps the bar: the permission is asked again and granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.permission_bar).getVisibility());
        main.findViewById(R.id.permission_bar).performClick();
        // A new request object shows that the tap asked again rather than reusing the old request.
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
        request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The shadow's grant state is changed too, so a check by the app agrees with the result
        // passed next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, main.findViewById(R.id.permission_bar).getVisibility());

        // The logged-out account is sent to the login screen, where signing in works.
        signOn(next(LoginActivity.class), "alice", "alice123");
        await("Ready", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.Ready));
        assertTrue(backend.hasSession("alice"));
    }

    @Test
    public void gcmRegistersAtLoadAndAPushedMessageIsNotified() {
        launch();
        // Registration in the test gets the SERVICE_NOT_AVAILABLE error, which is seen only in the
        // log, and the registration id stays empty.
        await("GCM answer", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("SERVICE_NOT_AVAILABLE")));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        // GCM messages reach the app's receiver as the RECEIVE action with the app's package as
        // category; the extras carry the message fields.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", "SMS").putExtra("ANI", "+16465550123").putExtra("contactLabel", "Bob")
                .putExtra("text", "Hello from push"));
        await("notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        // The contactLabel extra must reach the notification's title.
        assertTrue(shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.title").contains("Bob"));
    }
}
