/*
 * Client-side entry point to XMPP messaging. Binding uses BIND_AUTO_CREATE, so binding alone
 * creates XmppMessengerService and its processor thread. The ServiceConnection keeps the bound
 * instance only for isXmppConnected. sendMessage, connect and disconnect never call the service
 * directly. Each one binds if no instance is held yet and then adds a command to the shared
 * XmppCommandQueue, which the processor thread drains. A command is queued at once, even before a
 * bind completes, and it waits there until the processor runs it.
 */
package com.obririo.voip.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.inject.Inject;

public abstract class XmppServiceAccessor {

    private XmppMessengerService mBoundService;
    private boolean mBound;
    private final Context mContext;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // The cast holds because the service returns its in-process LocalBinder from onBind.
            mBoundService = ((XmppMessengerService.LocalBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBoundService = null;
        }
    };

    @Inject
    protected XmppServiceAccessor(Context context) {
        mContext = context;
    }

    public void startService() {
        bindService();
    }

    public void stopService() {
        unbindService();
    }


    void bindService() {
        Intent intent = new Intent(mContext, XmppMessengerService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // mBound records that a bind was requested. mBoundService is set later by the connection
        // callback, so isXmppConnected returns false until then.
        mBound = true;
    }

    void unbindService() {
        // Unbinds whenever a bind was requested, even if the connected callback is still pending.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
            mBoundService = null;
        }
    }

    public void sendMessage(long messageId, String recipientId, String messageText, String otherData) {
        ensureServiceAccessible();
        XmppCommandQueue.getInstance().addCommand(
                new XmppCommandProcessor.XmppSendMessageCommand(messageId, recipientId, messageText, otherData));
    }

    public void connect() {
        ensureServiceAccessible();
        XmppCommandQueue.getInstance().addCommand(new XmppCommandProcessor.XmppConnectCommand());
    }

    public void disconnect() {
        ensureServiceAccessible();
        XmppCommandQueue.getInstance().addCommand(new XmppCommandProcessor.XmppDisconnectCommand());
    }

    public boolean isXmppConnected() {
        return mBoundService != null && mBoundService.isXmppConnected();
    }

    private void ensureServiceAccessible() {
        if (mBoundService == null) {
            // Binds whenever no service instance is held, including while an earlier bind is still
            // waiting for its callback.
            bindService();
        }

    }

}
