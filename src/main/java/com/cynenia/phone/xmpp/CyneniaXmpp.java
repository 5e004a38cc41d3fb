/*
 * Binds the shared XMPP engine from Xmpp to this app's account, message database and
 * notifications. Guice creates a single instance, which registers itself with AppAccessories while
 * it is built. startXmpp records the current username, subscribes to account data changes and then
 * starts the base engine. Later account changes restart the connection only while it is ready, and
 * canConnect is true only in the account manager's Ready state. The overrides store, list and mark
 * messages through MessagingDbAdapter, parse incoming data into XmppMessage and hand notifications
 * to MessagingNotifier.
 */
package com.cynenia.phone.xmpp;

import android.content.Context;
import android.database.Cursor;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.AppAccessories;
import com.obririo.voip.xmpp.IXmpp;
import com.obririo.voip.xmpp.IXmppMessage;
import com.obririo.voip.xmpp.MessagingConfiguration;
import com.obririo.voip.xmpp.Xmpp;
import com.obririo.voip.xmpp.XmppAccountDataProviderBase;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaXmppDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class CyneniaXmpp extends Xmpp implements XmppAccountDataProviderBase.IDataChangeListener {
    private static final String TAG = CyneniaXmpp.class.getSimpleName();

    /**
     * Name of the preference store handed to the base class; USERNAME_VALUE is the key under which
     * verifyUser keeps the last connected username.
     */
    private static final String XMPP_PREFERENCES_NAME = "com.cynenia.XMPP_OVERALL_STORAGE";
    private static final String USERNAME_VALUE = "xmpp.username";

    @Inject
    private Context mContext;

    @Inject
    private MessagingDbAdapter mDbAdapter;
    @Inject
    private CyneniaAccountManager mAccountManager;
    @Inject
    private CyneniaXmppDataProvider mXmppDataProvider;
    @Inject
    private MessagingNotifier mMessagingNotifier;

    @Inject
    CyneniaXmpp(Context context, SharedPreferencesHolder preferences, CyneniaXmppDataProvider dataProvider) {
        super(context, preferences.get(XMPP_PREFERENCES_NAME), dataProvider);
        AppAccessories.getInstance().setAccessor(this);
    }

    @Override
    public void startXmpp() {
        // The previous user's messages were wiped before this user connects, by SmsSyncService's
        // user check at login.
        verifyUser(mAccountManager.getUsername());
        mXmppDataProvider.addDataChangeListener(this);
        super.startXmpp();
    }

    // Records the user that connects. It wipes no messages: at Ready the SMS history sync may
    // already have loaded this user's history, which it would not load again.
    private void verifyUser(String username) {
        // With no username, only a warning is logged and the stored name stays.
        if (null == username) {
            PtLog.warn(TAG, "Attempt to connect XMPP with no username setup!!!");
        } else {
            String previousUsername = mPreferences.getString(USERNAME_VALUE, null);
            if (!username.equals(previousUsername)) {
                mPreferences.edit().putString(USERNAME_VALUE, username).apply();
            }
        }
    }

    @Override
    protected String getUsername() {
        return mAccountManager.getUsername();
    }



    @Override
    public void onXmppAccountDataLoaded(MessagingConfiguration data) {
    }

    @Override
    public void onXmppAccountDataChanged(MessagingConfiguration data) {
        // Restarts only when isReady() reports true; a change at any other time triggers nothing
        // here.
        if (isReady()) {
            forceRestartXmpp();
        }
    }

    @Override
    public void onXmppAccountUpdateFailed(Throwable e) {
    }

    @Override
    public boolean isDebug() {
        return CyneniaApp.isDebug();
    }

    @Override
    public boolean canConnect() {
        return mAccountManager.isInState(CyneniaAccountManager.State.Ready);
    }

    @Override
    public long createMessage(String recipientId, long contactId, int readStatus, int sentStatus, int dataStatus, int serviceStatus, IXmppMessage msg) {
        // Only the message and its read, sent and data statuses are stored; recipientId, contactId
        // and serviceStatus are ignored. msg must be an XmppMessage, or the cast throws
        // ClassCastException.
        return mDbAdapter.createMessage((XmppMessage) msg, readStatus, sentStatus, dataStatus);
    }

    @Override
    public List<IXmppMessage> fetchUndeliveredMessages() {
        List<IXmppMessage> messages;
        Cursor c = mDbAdapter.fetchUndelivered();
        try {
            // Columns are read by fixed position, so they must stay in step with the column order
            // of the cursor from fetchUndelivered. The finally block closes the cursor even if a
            // read throws.
            messages = new ArrayList<IXmppMessage>(c.getCount());
            while (c.moveToNext()) {
                int messageId = c.getInt(0);
                String messageText = c.getString(8);
                String localCynenia = c.getString(2);
                String remotePhoneNumber = c.getString(3);
                int sentStatus = c.getInt(5);
                messages.add(XmppMessage.createMessage(messageId, messageText,
                        localCynenia, remotePhoneNumber, sentStatus));
            }
        } finally {
            c.close();
        }

        return messages;
    }

    @Override
    public void markMessageAsSent(long messageId) {
        mDbAdapter.markMessageAsSent( messageId);

    }

    @Override
    public boolean isSent(int sentStatus) {
        // Only status 1 counts as sent; XmppMessage reports 0 as its initial status and -1 for
        // messages built without a stored status.
        return (1 == sentStatus);
    }

    @Override
    public boolean isDataUploaded(int contentStatus) {
        // XmppMessage never has loadable data, so every message counts as uploaded and
        // uploadMessageData has nothing to do.
        return true;
    }

    @Override
    public void uploadMessageData(IXmppMessage message) throws IOException {
        // N/A
    }

    @Override
    public IXmppMessage parseMessage(String messageText, String messageOtherData) {
        return XmppMessage.parseXmppData(messageText, messageOtherData);
    }

    @Override
    public boolean processServiceMessage(String text) {
        // No text is handled as a service message here.
        return false;
    }

    @Override
    public void pushIncomingMessageNotification(IXmppMessage message) {
        mMessagingNotifier.processIncomingMessage(message);
    }

    @Override
    public void pushOutgoingMessageNotification(IXmppMessage message) {
        // The outgoing notification does not depend on which message was sent.
        mMessagingNotifier.processOutgoingMessage();
    }

    @Override
    public String getDefaultHeaderForSystemMessages() {
        return mContext.getString(R.string.app_name);
    }

	public void wipeAllMessages() {
		mDbAdapter.wipeAll();
	}

    public String stateToString(IXmpp.State state) {
        String result;
        // Connecting and VerifyingConfig share the starting label; any state not listed falls
        // through to unknown.
        switch (state) {
            case Connected:
                result = mContext.getString(R.string.running);
                break;
            case Connecting:
            case VerifyingConfig:
                result = mContext.getString(R.string.starting);
                break;
            case Disconnecting:
                result = mContext.getString(R.string.stopping);
                break;
            case Disconnected:
                result = mContext.getString(R.string.stopped);
                break;
            default:
                result = mContext.getString(R.string.unknown);
                break;
        }
        return result;
    }
}
