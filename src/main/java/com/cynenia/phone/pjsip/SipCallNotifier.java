/*
 * Plays the ringtone and vibration for calls and posts one status-bar notification for an
 * incoming, outgoing or ongoing call. Every notification uses the same id, so each one replaces
 * the one before. The conversation notification subscribes to the shared call timer and rewrites
 * the elapsed time on each tick. hideCallNotification removes that subscription and cancels the
 * notification. The constructor fills the injected fields through RoboGuice, so it must finish
 * before any other method is used.
 */
package com.cynenia.phone.pjsip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.inject.Inject;
import com.obririo.voip.utils.Timer;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.ui.CallScreenActivity;

import roboguice.RoboGuice;

class SipCallNotifier {
    /**
     * A fixed id taken from the hash of a constant string, shared by all notifications posted
     * here.
     */
    private static final int NOTIFICATION_ID = "NOTIFICATION_CALL".hashCode();
    /**
     * Per the Vibrator API this alternates pause and vibrate durations in milliseconds, starting
     * with a 100 ms pause.
     */
    private static final long [] VIBRATION_PATTERN = new long [] {100, 200, 0, 150, 100, 300};

    public static final String TAG = SipCallNotifier.class.getSimpleName();

    @Inject
    private NotificationManager mNotificationManager;

    @Inject
    private CyneniaApplicationSettings mSettings;

    @Inject
    private Vibrator mVibrator;

    @Inject
    private AudioManager mAudioManager;

    @Inject
    private PowerManager mPowerManager;

    /**
     * Kept so that hideCallNotification can detach the same listener from the timer.
     */
    private Timer.OnTickListener mOnTimerListener;

    private Context mContext;
    private Timer mCallTimer;
    private Ringtone mActiveRingtone;

    SipCallNotifier(Context context, Timer callTimer) {
        this.mContext = context;
        this.mCallTimer = callTimer;

        RoboGuice.getInjector(context).injectMembers(this);
    }

    public void startRinging() {
        // With sound on calls turned off, neither vibration nor ringtone starts.
        if (mSettings.shouldPlaySoundOnCall()) {
            // Vibration is skipped only in silent mode, and the ringtone is still started. Repeat
            // index 0 loops the whole pattern until stopRinging cancels it.
            if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                mVibrator.vibrate(VIBRATION_PATTERN, 0);
            }

            Uri ringtoneUri = mSettings.getCallRingtone();
            mActiveRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
            // getRingtone can return null if the URI cannot be resolved; then only the vibration
            // runs.
            if (mActiveRingtone != null) {
                mActiveRingtone.setStreamType(AudioManager.STREAM_RING);
                mActiveRingtone.play();
            }
        }
    }

    public void stopRinging() {
        // Cancelling is harmless even when no vibration was started.
        mVibrator.cancel();

        if (mActiveRingtone != null) {
            PtLog.debugf(TAG, "Stop ringing %s", mActiveRingtone);
            mActiveRingtone.stop();
            // Cleared so that a second stopRinging skips the stop call.
            mActiveRingtone = null;
        }
    }

    public void showCallNotification(SipCall call) {
        SipCall.SipCallType type = call.getSipType();

        // A Deferred call is shown like an incoming one, and every other type gets the outgoing
        // notification.
        if ((type == SipCall.SipCallType.Incoming) || (type == SipCall.SipCallType.Deferred)) {
            showIncomingCallNotification(call);
        } else {
            showOutgoingCallNotification(call);
        }
    }

    public void hideCallNotification() {
        mCallTimer.removeListener(mOnTimerListener);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public void showConversationNotification() {
        final NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentIntent(getPendingIntent())
            .setContentTitle(mContext.getString(R.string.ntf_conversation))
            .setContentText("00:00")
            .setOngoing(true);

        final Notification n = b.build();

        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        n.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(NOTIFICATION_ID, n);

        // Each tick reuses the same captured builder and changes only the text. Posting under the
        // same id updates the notification in place.
        mOnTimerListener = new Timer.OnTickListener() {
            @Override
            public void onTimerTick(long timeElapsed) {
                b.setContentText(Utils.timePeriodToString(timeElapsed));
                final Notification n = b.build();
                n.flags |= Notification.FLAG_NO_CLEAR;

                mNotificationManager.notify(NOTIFICATION_ID, n);
            }
        };

        mCallTimer.addListener(mOnTimerListener);
    }


    private void showIncomingCallNotification(SipCall call) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentIntent(getPendingIntent())
            .setContentTitle(mContext.getString(R.string.ntf_incoming_call))
            .setContentText(call.getRemoteNumber())
            .setPriority(NotificationCompat.PRIORITY_MAX);

        final Notification n = b.build();
        // FLAG_INSISTENT repeats the notification sound until it is cancelled or opened.
        n.flags |= Notification.FLAG_INSISTENT;
        n.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(NOTIFICATION_ID, n);
    }

    private void showOutgoingCallNotification(SipCall call) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentIntent(getPendingIntent())
            .setContentTitle(mContext.getString(R.string.ntf_outgoing_call))
            .setContentText(call.getRemoteNumber());

        final Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT;
        n.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(NOTIFICATION_ID, n);
    }

    private PendingIntent getPendingIntent() {
        Intent resultIntent = new Intent(mContext, CallScreenActivity.class);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to CallScreenActivity, with a back stack built by TaskStackBuilder.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
