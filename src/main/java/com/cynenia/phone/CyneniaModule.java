/*
 * Configures Guice. configure binds four app interfaces and the shared Connectivity type to their
 * Cynenia classes, then requests static injection into UncaughtExceptionManager. Two provider
 * methods supply the Context given to the constructor and the current default thread exception
 * handler.
 */
package com.cynenia.phone;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.obririo.voip.utils.network.Connectivity;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.pjsip.CyneniaSipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;
import com.cynenia.phone.remote.CyneniaAsyncRemoteService;
import com.cynenia.phone.remote.CyneniaSyncRemoteService;
import com.cynenia.phone.utils.CyneniaConnectivity;
import com.cynenia.phone.xmpp.CyneniaXmpp;

/**
 * Guice module binding the shared interfaces to their Cynenia implementations and supplying the
 * application Context.
 */
public class CyneniaModule extends AbstractModule {
    private Context mContext;

    public CyneniaModule(Context context) {
        mContext = context;
    }

    @Override
    protected void configure() {
        bindings();

        // Guice fills the static injection points of UncaughtExceptionManager when the injector is
        // created, using the bindings registered just before.
        staticInjections();
    }

    /**
     * Protected, so a subclass can override it to replace these bindings.
     */
    protected void bindings(){
        bind(ICyneniaAsyncRemoteService.class).to(CyneniaAsyncRemoteService.class);
        bind(ICyneniaSyncRemoteService.class).to(CyneniaSyncRemoteService.class);
        bind(ISipCallManager.class).to(CyneniaSipCallManager.class);
        bind(IXmpp.class).to(CyneniaXmpp.class);

        bind(Connectivity.class).to(CyneniaConnectivity.class);
    }

    public void staticInjections() {
        requestStaticInjection(UncaughtExceptionManager.class);
    }

    @Provides
    public Context getContext() {
        return mContext;
    }

    @Provides
    public Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
        // Reads the JVM-wide default at each injection, so a handler installed later changes what
        // later injections receive; the result is null if no default is set.
        return Thread.getDefaultUncaughtExceptionHandler();
    }
}
