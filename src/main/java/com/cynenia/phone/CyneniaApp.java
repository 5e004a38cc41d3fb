/*
 * Sets up the application process in two stages. onCreate restores the debug flag from default
 * shared preferences, sets the log threshold and, outside debug mode, routes logging through
 * Crashlytics. load, which the base class calls separately and which runs at most once
 * successfully, builds the RoboGuice injector, pulls the shared components out of it, initialises
 * them in a fixed order and only then wires their listeners and starts GCM. onTerminate and exit
 * undo load by calling deinit on the same components in the same order.
 */
package com.cynenia.phone;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.google.inject.util.Modules;
import com.obririo.voip.Initializable;
import com.obririo.voip.ObririoBaseApplication;
import com.obririo.voip.purchases.BillingService;
import com.obririo.voip.ui.base.ActivityCounter;
import com.obririo.voip.utils.ApkUtils;
import com.obririo.voip.utils.Crypto;
import com.obririo.voip.utils.WakeLock;
import com.obririo.voip.utils.logging.ILoggerFactory;
import com.obririo.voip.utils.logging.Logger;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.app.GlobalVariables;
import com.cynenia.phone.app.CyneniaLADCallManager;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.purchases.CyneniaBillingService;
import com.cynenia.phone.ui.TopBarStateChangeNotifier;
import com.cynenia.phone.utils.CrashlyticsLogger;
import com.cynenia.phone.utils.CyneniaAppInfo;
import com.cynenia.phone.utils.CyneniaConnectivity;
import com.cynenia.phone.xmpp.MessagingNotifier;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.RoboGuice;

public class CyneniaApp extends ObririoBaseApplication {

    private static final String TAG = CyneniaApp.class.getSimpleName();
    /**
     * Key in the default shared preferences where the debug flag is kept, so it survives restarts;
     * onCreate reads it and setIsDebug writes it.
     */
    private static final String IS_DEBUG_PROPERTY_NAME = "com.cynenia.IS_DEBUG";
    /**
     * Static so any code can read it without an application instance; it stays false until
     * onCreate has read the saved value.
     */
    private static boolean mIsDebug;

    /**
     * Becomes true only on the last line of load, so if load throws part way the flag stays false
     * and the next call starts again from the top.
     */
    private boolean mIsLoaded = false;

    /**
     * Filled by load in the order the components are initialised; both deinit loops walk it in
     * that same order. It is empty before load, so exit at that point only clears notifications
     * and ends the process.
     */
    private List<Initializable> initializables = new ArrayList<Initializable>();

    /**
     * Held only in memory and never persisted, so it is false again in every new process.
     */
    private static boolean mShouldShowDebugFields = false;

    /**
     * Attaching the given context makes context calls such as getSystemService and preference
     * access work on an instance the system did not create.
     */
    public CyneniaApp(Context context){
        this();
        attachBaseContext(context);
    }

    public CyneniaApp(){}

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }


    public static boolean isDebug(){
        return mIsDebug;
    }

    /**
     * Updates the in-memory flag, the log threshold and the saved value together. The Crashlytics
     * logger is chosen only in onCreate, so switching the flag here does not install or remove it
     * until the next process start.
     */
    public static void setIsDebug(Context context, boolean isDebug){
        mIsDebug = isDebug;
        PtLog.setMinLogLevel(isDebug ? Log.DEBUG : Log.INFO);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_DEBUG_PROPERTY_NAME, isDebug).apply();

    }

    public static boolean shouldShowDebugFields(){
        return mShouldShowDebugFields;
    }

    public static void setShouldShowDebugFields(boolean mShouldShowDebugFields) {
        CyneniaApp.mShouldShowDebugFields = mShouldShowDebugFields;
    }

    /**
     * These bindings are passed to Modules.override in load, so for any key bound in both,
     * CyneniaModule's binding wins over the default RoboGuice one.
     */
    public com.google.inject.Module getModule() {
        return new CyneniaModule(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A value saved by setIsDebug wins; BuildConfig.DEBUG, which is false, is used only when
        // nothing has been saved yet.
        mIsDebug = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_DEBUG_PROPERTY_NAME, BuildConfig.DEBUG);
        if(!mIsDebug) {
            // Crash reporting and the Crashlytics-backed logger are set up only when debug is off;
            // in debug mode PtLog keeps its existing logger factory.
            Fabric.with(this, new Crashlytics());
            PtLog.setLoggerFactory(new ILoggerFactory() {
                @Override
                public Logger createLogger(String name, int level) {
                    return new CrashlyticsLogger(name, level);
                }
            });
        }
        mIsLoaded = false;
        // initialize logging related stuff
        PtLog.setMinLogLevel(isDebug() ? Log.DEBUG : Log.INFO);
        PtLog.setApplicationTag(Const.APPLICATION_LOGGING_TAG);

        // With readAgain false, Android writes the XML defaults only the first time, so values the
        // user has already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.application_preferences, false);
    }

    @Override
    public void load() {
        if (isLoaded()) {
            PtLog.debug(TAG, "No load is needed, getting out");
            return;
        }
        long startMs = System.currentTimeMillis();
        PtLog.info(TAG, "START>>>>>>>>>>>>>>>>>>>>>>>>>> " + new Date());
        ApkUtils.setPackageName(getClass().getPackage().getName());
        Crypto.gen(UncaughtExceptionManager.class.getSimpleName());
        WakeLock.instance().createLock(this);
        CyneniaAppInfo.getInstance().setContext(getApplicationContext());
        GlobalVariables.setDefaults();

        BillingService.setIntentClass(CyneniaBillingService.class);

        // In the PRODUCTION stage Guice creates singletons eagerly when the injector is built, and
        // the override lets CyneniaModule replace default RoboGuice bindings.
        Injector injector = RoboGuice.setBaseApplicationInjector(this, Stage.PRODUCTION,
                Modules.override(RoboGuice.newDefaultRoboModule(this)).with(getModule()));


        ActivityCounter activityCounter = ActivityCounter.getInstance();

        // Requesting Softphone makes its constructor store the static instance that its static
        // getters depend on.
        injector.getInstance(Softphone.class);
        CyneniaApplicationSettings applicationSettings = injector.getInstance(CyneniaApplicationSettings.class);
        CyneniaConnectivity connectivity = injector.getInstance(CyneniaConnectivity.class);
        CyneniaAccountManager accountManager = injector.getInstance(CyneniaAccountManager.class);
        ISipCallManager sipCallManager = injector.getInstance(ISipCallManager.class);
        IXmpp cyneniaXmpp = injector.getInstance(IXmpp.class);
        TopBarStateChangeNotifier topbarNotifier = injector.getInstance(TopBarStateChangeNotifier.class);
        BalanceManager balanceManager = injector.getInstance(BalanceManager.class);
        CyneniaLADCallManager ladCaller = injector.getInstance(CyneniaLADCallManager.class);
        MessagingNotifier messagingNotifier = injector.getInstance(MessagingNotifier.class);
        // The order of these adds is the order in which init runs, and later the order in which
        // deinit runs.
        initializables.add(applicationSettings);
        initializables.add(accountManager);
        initializables.add(sipCallManager);
        initializables.add(cyneniaXmpp);
        initializables.add(connectivity);
        initializables.add(topbarNotifier);
        initializables.add(balanceManager);
        initializables.add(ladCaller);
        initializables.add(messagingNotifier);
        // Every component is initialised before any listener below is registered between them.
        for (Initializable initializable : initializables){
            initializable.init();
        }
        activityCounter.addListener(applicationSettings);

        connectivity.addListener(accountManager);

        accountManager.addAccountStateChangeListener(balanceManager);
        accountManager.addAccountStateChangeListener(topbarNotifier);
        accountManager.addAccountStateChangeListener(messagingNotifier);

        // GCM registration runs after all components are initialised and wired.
        GCMIntentService.runGCM(getApplicationContext());

        PtLog.info(TAG, "END>>>>>>>>>>>>>>>>>>>>>>>>>>" + new Date());
        PtLog.debug(TAG, "Elapsed time (ms): " + (System.currentTimeMillis() - startMs));
        mIsLoaded = true;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Initializable initializable : initializables) {
            initializable.deinit();
        }
    }

    /**
     * Releases every component, cancels all of this app's notifications and then ends the process
     * with exit code 0; nothing after System.exit runs.
     */
    public void exit(){
        for (Initializable initializable : initializables){
            initializable.deinit();
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        System.exit(0);
    }

}
