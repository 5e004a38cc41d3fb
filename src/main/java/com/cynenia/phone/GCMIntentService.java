/*
 * Receives GCM push messages and turns them into status bar notifications. runGCM, called from
 * CyneniaApp.load, checks the device and manifest and starts registration when no registration ID
 * is stored yet. onMessage chooses a handler from the "type" extra: "SMS" becomes a message
 * notification through MessagingNotifier unless the account is marked logged out, "Notification"
 * posts a plain test notification, and any other value is ignored. The registration callbacks do
 * nothing, and errors are only logged.
 */
package com.cynenia.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.xmpp.MessagingNotifier;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Used both by the constructor and by register in runGCM, so the service and the registration
     * use the same sender.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String TAG = GCMIntentService.class.getSimpleName();
    private static final String TYPE_EXTRA = "type";
    private static final String TYPE_VALUE_SMS = "SMS";
    private static final String TYPE_VALUE_NOTIFICATION = "Notification";
    private static final String MESSAGE_TEXT_EXTRA = "text";
    private static final String SENDER_EXTRA = "ANI";
    private static final String CONTACT_NAME_EXTRA = "contactLabel";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * checkDevice and checkManifest throw when the device or the manifest cannot support GCM; any
     * exception is logged and the method returns false instead of failing load. Registration is
     * asynchronous, so on the first run the logged ID is still empty and the new ID only reaches
     * onRegistered.
     */
    public static boolean runGCM(Context context) {
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);

            PtLog.info(TAG, "Initializing GCM");
            String regId = GCMRegistrar.getRegistrationId(context);
            if ("".equals(regId)) {
                GCMRegistrar.register(context, SENDER_ID);
            } else {
                PtLog.debug(TAG, "GCM has been already registered");
            }
            PtLog.debugf(TAG, "DEVICE REG ID: '%s'", regId);
            return true;
        } catch (Exception e) {
            PtLog.error("Failed to initialize GCM", e);
        }
        return false;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        PtLog.debugf(TAG, "GCM message received with parameters: %s", intent.getExtras());
        final String type = intent.getExtras().getString(TYPE_EXTRA);
        // Matching is exact and case-sensitive; a type of "sms", for example, falls through both
        // branches and is dropped.
        if (TYPE_VALUE_SMS.equals(type)) {
            processSMSNotificationEvent(context, intent);
        } else if (TYPE_VALUE_NOTIFICATION.equals(type)) {
            processUntypedNotificationEvent(context, intent);
        }
    }

    @Override
    protected void onRegistered(Context context, String s) {
    }

    @Override
    protected void onUnregistered(Context context, String s) {
    }

    @Override
    protected void onError(Context context, String s) {
        PtLog.error(TAG, s);
    }

    private static void processUntypedNotificationEvent(final Context context, Intent intent) {
        PtLog.debug(TAG, "Untyped notification received");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle("GCM untyped test message received")
                .setContentText(intent.getStringExtra(MESSAGE_TEXT_EXTRA));
        Notification n = builder.build();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is the hash of a fixed string, so each new untyped notification replaces the one
        // before it instead of stacking.
        nm.notify("TEST_NOTIFICATION_ID".hashCode(), n);
    }

    private static void processSMSNotificationEvent(final Context context, Intent intent) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key defaults to false, so a device that has never stored it still gets the
        // notification.
        if (!pref.getBoolean("account_data.is_logged_out", false)) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String sender = intent.getStringExtra(SENDER_EXTRA);
            String contactLabel = intent.getStringExtra(CONTACT_NAME_EXTRA);
            // When no contact label is sent, the sender number from the "ANI" extra is shown as
            // the title.
            if (Strings.isEmpty(contactLabel)) {
                contactLabel = sender;
            }
            String messageText = intent.getStringExtra(MESSAGE_TEXT_EXTRA);
            // A new settings object is built directly from the context here rather than taken from
            // the injector.
            final CyneniaApplicationSettings cyneniaApplicationSettings = new CyneniaApplicationSettings(context);
            // A null ringtone is passed when message sounds are turned off in the settings.
            final Uri ringtone = cyneniaApplicationSettings.shouldPlaySoundOnMessage() ?
                    cyneniaApplicationSettings.getMessageRingtone() : null;
            MessagingNotifier.composeSingleThreadNotification(context, nm, ringtone, contactLabel, sender,
                    messageText, 1);
        }
    }

}
