/*
 * Drives the conversation screen end to end under Robolectric against the backend from the base
 * class. Each test seeds history or numbers, logs in, opens a screen and polls with await until
 * the list rows or the stored message rows match. Sends are refused by the XMPP component, so
 * sendFailures is registered before each send. The test then checks that the message is still
 * shown with its send status visible and stored as a row ending in 0|-1. The shown helper turns
 * the list into ordered message texts for whole-list comparison.
 */
package com.cynenia.phone.messaging;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.MessageThreadListActivity;
import com.cynenia.stub.server.Backend;
import com.cynenia.stub.server.HistoryRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConversationTest extends MessagingTestBase {

    @Test
    public void conversationShowsThreadSendsUnsentCopiesDeletesAndSwitchesNumber() throws Exception {
        // Both timestamps are fixed so the order is certain: "Hi Alice" is at hourAgo - 60 000 ms,
        // one minute before "See you" at hourAgo.
        long hourAgo = System.currentTimeMillis() - 3600_000L;
        HistoryRecord hi = backend.addSms("alice", "INBOUND", "+12125550101", "+15551230001", "Hi Alice");
        HistoryRecord seeYou = backend.addSms("alice", "OUTBOUND", "+12125550101", "+15551230001", "See you");
        // The record fields are written while holding the backend's monitor, so they are ordered
        // with any other code that locks the backend.
        synchronized (backend) {
            hi.StartTimeUTC = Backend.iso(hourAgo - 60_000);
            seeYou.StartTimeUTC = Backend.iso(hourAgo);
        }
        // A second number for alice, so the number chooser used later offers +12125550102.
        backend.allocate("alice", "+12125550102");
        launchLoggedIn("alice", "alice123").findViewById(R.id.messages_button).performClick();
        MessageThreadListActivity threads = next(MessageThreadListActivity.class);
        ListView threadList = threads.findViewById(android.R.id.list);
        // Both SMS share the same local and remote numbers, so they form exactly one thread.
        await("thread", () -> threadList.getCount() == 1);
        // laidOut creates the row views; without it getChildAt(0) would have no child to click.
        laidOut(threadList).getChildAt(0).performClick();
        MessageListActivity screen = next(MessageListActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        await("messages", () -> shown(list).equals(Arrays.asList("Hi Alice", "See you")));
        // Messages loaded from history show no send status.
        assertEquals(View.GONE, row(list, "See you").findViewById(R.id.send_status).getVisibility());

        // Sent from the thread's number; the XMPP component refuses it at its licence check.
        List<Long> failed = sendFailures();
        text(screen, R.id.message_edit).setText("On my way");
        screen.findViewById(R.id.send_button).performClick();
        // messageId returns -1 until the row exists, so the await keeps polling until the stored
        // row's id is the one reported as refused.
        await("send refused", () -> failed.contains(messageId("On my way")));
        await("shown", () -> shown(list).equals(Arrays.asList("Hi Alice", "See you", "On my way")));
        assertEquals(View.VISIBLE, row(list, "On my way").findViewById(R.id.send_status).getVisibility());
        // The local number is the thread's number +12125550101, not the second allocated one.
        assertTrue(messages().contains("On my way|+12125550101|+15551230001|0|-1"));
        // A send clears the input field.
        assertEquals("", text(screen, R.id.message_edit).getText().toString());

        // The long click opens the row's context menu, and pick chooses its entry by the menu
        // text.
        row(list, "Hi Alice").performLongClick();
        pick(app.getString(R.string.copy));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(list, "See you").performLongClick();
        pick(app.getString(R.string.delete));
        // Delete asks for confirmation first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deleted", () -> shown(list).equals(Arrays.asList("Hi Alice", "On my way")));
        assertFalse(messages().toString().contains("See you"));
        // Deleting also removes the record from the backend history, leaving only hi's MasterId;
        // the refused "On my way" never reached it.
        assertEquals(Arrays.asList(hi.MasterId), backend.fetchHistory("alice", "SMS", 0, 100).stream().map(r -> r.MasterId).toList());

        // Opens the dialog that chooses which of alice's numbers to send from.
        clickText(screen, app.getString(R.string.dlg_title_select_cynenia));
        AlertDialog numbers = pick("+12125550102");
        numbers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("number chosen", () -> !numbers.isShowing());
        text(screen, R.id.message_edit).setText("From my other number");
        screen.findViewById(R.id.send_button).performClick();
        // After the switch, the stored local number is +12125550102.
        await("sent from the other number", () -> messages().contains("From my other number|+12125550102|+15551230001|0|-1"));
    }

    @Test
    public void firstMessageToANewNumberIsShownThoughItsSendFails() throws Exception {
        launchLoggedIn("alice", "alice123");
        // As the contact and call history screens open a conversation with a number.
        MessageListActivity screen = org.robolectric.Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.getStartMessageListActivityIntent(app, new String[] {"+1 (555) 123-0007"})).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // No history exists for this number, so the list starts empty.
        assertEquals(0, list.getCount());
        List<Long> failed = sendFailures();
        text(screen, R.id.message_edit).setText("Hello");
        screen.findViewById(R.id.send_button).performClick();
        await("send refused", () -> failed.contains(messageId("Hello")));
        await("shown", () -> shown(list).equals(Arrays.asList("Hello")));
        // With no thread and no chooser answered, the message goes out from +12125550101.
        assertEquals(Arrays.asList("Hello|+12125550101|+15551230007|0|-1"), messages());

        text(screen, R.id.message_edit).setText("");
        screen.findViewById(R.id.send_button).performClick();
        // An empty text is not sent, so the count of stored messages stays at 1.
        assertEquals(1, messages().size());
    }

    @Test
    public void callButtonCallsTheOtherParty() throws Exception {
        launchLoggedIn("alice", "alice123");
        // Waits until the SIP call manager accepts a new call, so the click below can start one.
        await("SIP ready", () -> Softphone.getSipCallManager().canStartNewCall());
        MessageListActivity screen = org.robolectric.Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.getStartMessageListActivityIntent(app, new String[] {"+15551230001"})).setup().get();
        clickText(screen, app.getString(R.string.call));
        // next waits for the call screen to be started.
        next(CallScreenActivity.class);
        // The SIP server's call record must carry the user, alice's public number and the other
        // party's number.
        await("call placed", () -> host.sipServer.calls().stream().anyMatch(c -> "alice".equals(c.user)
                && "+12125550101".equals(c.publicNumber) && "+15551230001".equals(c.otherNumber)));
    }

    /** The message texts the conversation shows, in order. */
    private static List<String> shown(ListView list) {
        // Null entries from rows are dropped before the texts are compared.
        return rows(list, R.id.message_text).stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
}
