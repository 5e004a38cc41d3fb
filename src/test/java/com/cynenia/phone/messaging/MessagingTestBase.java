package com.cynenia.phone.messaging;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;

import com.cynenia.phone.Softphone;
import com.cynenia.phone.contacts.ContactsTestBase;
import com.cynenia.phone.data.MessagingContentProvider;
import com.obririo.voip.xmpp.Xmpp;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Messages as the app stores them, and what the XMPP component would hand the app. */
public abstract class MessagingTestBase extends ContactsTestBase {

    /** An SMS arriving over XMPP from the gateway, as XmppAdapter forwards the component's messageIn. */
    protected void incoming(String from, String to, String text, long masterId) {
        ((Xmpp) Softphone.getXmpp()).onMessageReceived("sms", text, "<cynenia xmlns=\"http://sms.example/protocol/sms-xmpp-ext\">"
                + "<sms ani=\"" + from + "\" dnis=\"" + to + "\" messageid=\"" + masterId + "\"/></cynenia>");
    }

    /** "text|local number|remote number|send status|external id" of each stored message, oldest first. */
    protected List<String> messages() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MessagingContentProvider.MESSAGES_CONTENT_URI,
                new String[] {"text", "local_cynenia", "remote_number", "send_status", "external_id"}, null, null, "_id")) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getLong(4));
        }
        return out;
    }

    /** Picks the entry with this text in the latest dialog's list (a context menu or a choice). */
    protected static AlertDialog pick(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                return dialog;
            }
        }
        throw new AssertionError("no entry " + item);
    }

    /** Lays the list out as the screen shows it, so its rows exist as views. */
    protected static ListView laidOut(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The laid-out row of the list that shows this message text. */
    protected static android.view.View row(ListView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView shown = list.getChildAt(i).findViewById(com.cynenia.phone.R.id.message_text);
            if (shown != null && text.equals(shown.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Ids of the messages whose send the XMPP component refused. */
    protected List<Long> sendFailures() {
        List<Long> failed = new java.util.concurrent.CopyOnWriteArrayList<>();
        Softphone.getXmpp().addXmppEventListener(new com.obririo.voip.xmpp.IXmpp.IXmppEventListener() {
            @Override public void onMessageReceived(String sender, com.obririo.voip.xmpp.IXmppMessage message) { }
            @Override public void onMessageDelivered(long messageId) { }
            @Override public void onMessageDeliveryFailed(long messageId) { failed.add(messageId); }
        });
        return failed;
    }

    protected long messageId(String text) {
        try (Cursor c = app.getContentResolver().query(MessagingContentProvider.MESSAGES_CONTENT_URI, new String[] {"_id"}, "text=?", new String[] {text}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The messaging configuration the app stored. */
    protected android.content.SharedPreferences messagingConfig() {
        return app.getSharedPreferences("com.cynenia.XMPP_DATA_STORAGE", android.content.Context.MODE_PRIVATE);
    }
}
