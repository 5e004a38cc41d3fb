package com.cynenia.phone.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.Initializable;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IXmppMessage;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaAccountManager.IAccountStateChangeListener;
import com.cynenia.phone.app.account.CyneniaAccountManager.State;
import com.cynenia.phone.data.MessagingContentProvider;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.MessageThreadListActivity;
import com.cynenia.phone.xmpp.MessagingDbAdapter.Message;

import java.util.HashSet;
import java.util.Set;

@Singleton
public class MessagingNotifier extends ContentObserver implements Initializable, IAccountStateChangeListener {
    private static final String TAG = MessagingNotifier.class.getSimpleName();
    private static final String LAST_NOTIFY_TIME_KEY = "notification.last_notify_time";
    private static final int NOTIFICATION_ID = "NOTIFICATION_MESSAGES".hashCode();

    @Inject
    private NotificationManager mNotificationManager;
    @Inject
    private Context mContext;
    @Inject
    private CyneniaAccountManager mAccountManager;
    @Inject
    private CyneniaApplicationSettings mSettings;
    @Inject
    private MessagingDbAdapter mDbAdapter;
    private SharedPreferences mPreferences;

    private String mActiveThreadRemoteNumber;
    private int mShownMessages = 0;

    @Inject
    private MessagingNotifier(Context context, SharedPreferencesHolder prefsHolder) {
        super(new Handler(Looper.getMainLooper()));
        mPreferences = prefsHolder.get("com.cynenia.MESSAGE_NOTIFICATION_PREFS");
    }

    @Override
    public void init() {
        mContext.getContentResolver().registerContentObserver(MessagingContentProvider.MESSAGES_CONTENT_URI, true, this);
        onChange(true);
    }

    @Override
    public void deinit() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }
    
    public static void composeSingleThreadNotification(final android.content.Context context,
                                                       final NotificationManager notificationManager,
                                                       final Uri ringtoneToPlay, 
                                                       final String recipientName, 
                                                       final String recipientNumber, 
                                                       final String lastMessageText, 
                                                       final int unreadCount) {
        final Intent resultIntent = MessageListActivity.getStartMessageListActivityIntent(context, new String[]{recipientNumber});
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = unreadCount == 1
                ? context.getString(R.string.ntf_new_message_title, recipientName)
                : context.getString(R.string.ntf_new_messages_title, unreadCount, recipientName);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setContentIntent(resultPendingIntent)
                        .setSound(ringtoneToPlay)
                        .setContentTitle(title)
                        .setContentText(lastMessageText);

        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static void composeMultiThreadNotification(final android.content.Context context,
                                                      final NotificationManager notificationManager,
                                                      final String lastChatSoundRecipientNumber,
                                                      final Uri ringtoneToPlay,
                                                      final int unreadCount) {

        final Intent resultIntent = MessageThreadListActivity.getStartActivityIntent(context);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setSound(ringtoneToPlay)
                        .setContentIntent(resultPendingIntent)
                        .setContentTitle(context.getString(R.string.ntf_new_messages_in_few_threads_title, unreadCount))
                        .setContentText(context.getString(R.string.ntf_new_messages_in_few_thread_summary, lastChatSoundRecipientNumber));

        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onAccountStateChanged(State oldState, State newState, String tag) {
        switch (newState) {
            case Ready:
            case NoAccount:
                onChange(true);
                break;

            default:
        }
    }

    public void processIncomingMessage(IXmppMessage msg) {
        if(mSettings.shouldPlaySoundOnMessage()) {
            final String remotePhoneNumber = ((XmppMessage) msg).getRemotePhoneNumber();
            if(isMessageToActiveThread(remotePhoneNumber)) {
                // Quiet sound for the thread already on screen
                playRingtone(R.raw.incoming_message_quiet);
            }
        }
    }

    public void processOutgoingMessage() {
        if(mSettings.shouldPlaySoundOnMessage()) {
            // Quiet sound for a sent message
            playRingtone(R.raw.outgoing_message_quiet);
        }
    }

    public void notifyMessageThreadVisible(String remoteNumber) {
        mActiveThreadRemoteNumber = remoteNumber;
    }

    @Override
    public void onChange(boolean selfChange) {
        if(!canShowMessages()) {
            removeNotifications();
            return;
        }
        final Cursor c = mDbAdapter.getUnreadMessages( mSettings.isDisplayCallsAndMessagesCurrentNumberOnly()
                ? mAccountManager.getActiveCallerNumber() : null);
        if(c == null) {
            removeNotifications();
            return;
        }
        try {
            if(c.getCount() == 0) {
                removeNotifications();
            } else if(c.getCount() == 1) {
                composeSingleMessageNotification(c);
            } else {
                composeMultiMessageNotification(c);
            }
        } finally {
            c.close();
        }

    }

    private boolean canShowMessages() {
        return mAccountManager.isInState(State.LoggedIn) || mAccountManager.getCurrentState() == State.Disconnected;
    }

    private void removeNotifications() {
        mNotificationManager.cancel(NOTIFICATION_ID);
        mShownMessages = 0;
    }

    private void composeSingleMessageNotification(Cursor c) {
        if(mShownMessages == 1) {
            return; // should not display new one until this one not unread
        }
        c.moveToFirst();
        final long localTimeStamp = c.getLong(Message.LOCAL_TIMESTAMP_COLUMN);
        if(localTimeStamp > mPreferences.getLong(LAST_NOTIFY_TIME_KEY, 0)) {
            mPreferences
                    .edit()
                    .putLong(LAST_NOTIFY_TIME_KEY, System.currentTimeMillis())
                    .apply();
        } else {
            return;
        }
        final int threadId = c.getInt(Message.THREAD_ID_COLUMN);
        String recipientName = mDbAdapter.getDisplayNameByThreadId(threadId);
        final String recipientRemoteNumber = c.getString(Message.REMOTE_PHONE_NUMBER_COLUMN);
        if(!isMessageToActiveThread(recipientRemoteNumber)) {
            recipientName = Strings.isEmpty(recipientName) ? recipientRemoteNumber : recipientName;
            final String text = c.getString(Message.TEXT_COLUMN);
            final Uri ringtoneToUse = getRingtoneToPlay(1);
            composeSingleThreadNotification(mContext,
                    mNotificationManager,
                    ringtoneToUse,
                    recipientName,
                    recipientRemoteNumber,
                    text,
                    1);
            mShownMessages = 1;
        }
    }

    private void composeMultiMessageNotification(Cursor c) {
        final Set<Integer> uniqueThreads = new HashSet<>();
        while(c.moveToNext()) {
            uniqueThreads.add(c.getInt(Message.THREAD_ID_COLUMN));
        }
        c.moveToLast();
        final long localTimeStamp = c.getLong(Message.LOCAL_TIMESTAMP_COLUMN);
        if(localTimeStamp > mPreferences.getLong(LAST_NOTIFY_TIME_KEY, 0)) {
            mPreferences
                    .edit()
                    .putLong(LAST_NOTIFY_TIME_KEY, System.currentTimeMillis())
                    .apply();
        } else {
            return;
        }

        if(uniqueThreads.size() == 1) {
            // single thread notification
            c.moveToLast();
            String recipientThreadName = mDbAdapter.getDisplayNameByThreadId(uniqueThreads.iterator().next());
            String lastMessageRemoteNumber = c.getString(Message.REMOTE_PHONE_NUMBER_COLUMN);
            if(isMessageToActiveThread(lastMessageRemoteNumber)) {
                // Do nothing
                return;
            }
            final String text = c.getString(Message.TEXT_COLUMN);

            recipientThreadName = Strings.isEmpty(recipientThreadName) ? lastMessageRemoteNumber : recipientThreadName;

            final Uri ringtoneToUse = getRingtoneToPlay(1);

            composeSingleThreadNotification(mContext, mNotificationManager, ringtoneToUse, recipientThreadName,
                    lastMessageRemoteNumber, text, c.getCount());
        } else {
            // multi thread notification
            c.moveToLast();
            String lastChatSoundRemoteNumber = c.getString(Message.REMOTE_PHONE_NUMBER_COLUMN);
            if(isMessageToActiveThread(lastChatSoundRemoteNumber)) {
                // Do nothing
                return;
            }
            final Uri ringtoneToUse = getRingtoneToPlay(c.getCount());

            composeMultiThreadNotification(mContext, mNotificationManager, lastChatSoundRemoteNumber, ringtoneToUse, c.getCount());
        }
        mShownMessages = c.getCount();
    }

    private boolean isMessageToActiveThread(String remoteNumber) {
        return mActiveThreadRemoteNumber != null && mActiveThreadRemoteNumber.equals(remoteNumber);
    }

    private Uri getRingtoneToPlay(int newMessagesCount) {
        return newMessagesCount < mShownMessages || !mSettings.shouldPlaySoundOnMessage() ? null : mSettings.getMessageRingtone();
    }

    private void playRingtone(int resId) {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(mContext, resId);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            PtLog.warn(TAG, e);
        }
    }
}
