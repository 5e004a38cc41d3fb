/*
 * Android service that hosts the command processor. onCreate creates an XmppCommandProcessor,
 * which builds its adapter, and runs it on a thread named "XmppMessengerService". onDestroy stops
 * that processor. Clients in the same process bind through LocalBinder to reach this instance.
 * onStartCommand returns START_STICKY, so a started service is recreated after the system kills
 * it.
 */
package com.obririo.voip.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obririo.voip.utils.logging.PtLog;

public class XmppMessengerService extends Service {
    private static final String TAG = XmppMessengerService.class.getSimpleName();

    public class LocalBinder extends Binder {
        XmppMessengerService getService() {
            return XmppMessengerService.this;
        }
    }

    private XmppCommandProcessor mCommandProcessor;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        PtLog.info(TAG, "Starting XMPP Messaging service...");
        super.onCreate();
        mCommandProcessor = new XmppCommandProcessor();
        // One processor thread is started per service instance and runs until onDestroy calls
        // stop.
        new Thread(mCommandProcessor, "XmppMessengerService").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PtLog.info(TAG, "Stopping XMPP Messaging service...");
        super.onDestroy();
        mCommandProcessor.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    boolean isXmppConnected() {
        // The null check covers calls made before onCreate has created the processor.
        return mCommandProcessor != null && mCommandProcessor.isConnected();
    }

}
