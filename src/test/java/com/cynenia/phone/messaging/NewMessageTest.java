/*
 * Tests the new-message screen: adding recipients as chips from typed numbers or the contact list,
 * the validation errors shown by toast or alert, and sending. Sending opens a dialog for the
 * number to send from, which fromNumber answers. With two recipients the screen finishes into the
 * thread list with FLAG_ACTIVITY_CLEAR_TOP. With one recipient it opens that conversation.
 * openNewMessage reaches the screen through the thread list, and chips reads the chip texts in
 * order.
 */
package com.cynenia.phone.messaging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynenia.phone.R;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.MessageThreadListActivity;
import com.cynenia.phone.ui.SelectRecipientsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewMessageTest extends MessagingTestBase {

    @Test
    public void messageToAContactAndATypedNumberIsStoredUnsentForBothAndListsThem() throws Exception {
        // The formatted contact number is stored normalised as +16465550177.
        addContact("Erin", "Hall", "+1 646-555-0177");
        SelectRecipientsActivity screen = openNewMessage();
        ListView contacts = screen.findViewById(android.R.id.list);
        await("contacts", () -> contacts.getAdapter().getCount() == 1);

        text(screen, R.id.input_recipient).setText("+1 (555) 123-0009");
        clickText(screen, app.getString(R.string.add));
        // Adding a number reloads the contact list, so it is awaited again before its rows are
        // read.
        await("contacts again", () -> contacts.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Erin Hall"), rows(contacts, R.id.name));
        laidOut(contacts).getChildAt(0).performClick();
        // The typed number was added first, so its normalised chip comes before the contact's
        // name.
        assertEquals(Arrays.asList("+15551230009", "Erin Hall"), chips(screen));

        // Registered before the send so no refusal event is missed.
        List<Long> failed = sendFailures();
        text(screen, R.id.message_edit).setText("Meet at 6");
        screen.findViewById(R.id.send_button).performClick();
        // The send opens the sending-number chooser; no message exists until it is answered.
        fromNumber("+12125550101");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageThreadListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // There is one refusal per recipient, so two in all; messageId returns the first row with
        // that text.
        await("both refused", () -> failed.contains(messageId("Meet at 6")) && failed.size() == 2);
        // Sets are compared because the order in which the two rows are stored is not fixed.
        assertEquals(new java.util.HashSet<>(Arrays.asList("Meet at 6|+12125550101|+15551230009|0|-1", "Meet at 6|+12125550101|+16465550177|0|-1")),
                new java.util.HashSet<>(messages()));
    }

    @Test
    public void oneRecipientOpensItsConversationShowingTheUnsentMessage() throws Exception {
        SelectRecipientsActivity screen = openNewMessage();
        // Spaces in the typed number are removed, so the target number below is +15551230009.
        text(screen, R.id.input_recipient).setText("+1 555 123 0009");
        clickText(screen, app.getString(R.string.add));
        text(screen, R.id.message_edit).setText("Hi there");
        screen.findViewById(R.id.send_button).performClick();
        fromNumber("+12125550101");
        assertTrue(screen.isFinishing());

        MessageListActivity conversation = next(MessageListActivity.class);
        assertEquals("+15551230009", conversation.getIntent().getStringArrayExtra(MessageListActivity.EXTRA_TARGET_NUMBERS)[0]);
        ListView list = conversation.findViewById(android.R.id.list);
        await("shown", () -> rows(list, R.id.message_text).contains("Hi there"));
        // The refused message shows its send status in the conversation.
        assertEquals(android.view.View.VISIBLE, row(list, "Hi there").findViewById(R.id.send_status).getVisibility());
    }

    @Test
    public void refusesEmptyTextNoRecipientBadAndRepeatedNumbersAndEditsAChip() throws Exception {
        SelectRecipientsActivity screen = openNewMessage();
        // The checks follow a set order: empty text first, then no recipients, then an empty
        // recipient field on add.
        screen.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.message_text_empty_err), ShadowToast.getTextOfLatestToast());
        text(screen, R.id.message_edit).setText("Hi");
        screen.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.recipients_not_selected_err), ShadowToast.getTextOfLatestToast());
        clickText(screen, app.getString(R.string.add));
        assertEquals(app.getString(R.string.recipient_field_empty_err), ShadowToast.getTextOfLatestToast());

        // An input that is not an SMS address is refused with an alert rather than a toast. The
        // text is kept in the field and no chip is added.
        text(screen, R.id.input_recipient).setText("@@");
        clickText(screen, app.getString(R.string.add));
        await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.not_sms_address_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("@@", text(screen, R.id.input_recipient).getText().toString());
        assertTrue(chips(screen).isEmpty());

        text(screen, R.id.input_recipient).setText("+15551230009");
        clickText(screen, app.getString(R.string.add));
        text(screen, R.id.input_recipient).setText("+1 555-123-0009");
        // A differently formatted copy of the same number normalises to +15551230009 and is
        // refused as a duplicate.
        clickText(screen, app.getString(R.string.add));
        assertEquals(app.getString(R.string.recipient_already_added_err), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("+15551230009"), chips(screen));

        ((ViewGroup) screen.findViewById(R.id.selected_recipients_area)).getChildAt(0).performClick();
        // Edit moves the chip's number back into the input and removes the chip.
        pick(app.getString(R.string.edit));
        assertTrue(chips(screen).isEmpty());
        assertEquals("+15551230009", text(screen, R.id.input_recipient).getText().toString());
        // A number left in the input field is not a recipient, so the send is refused again.
        screen.findViewById(R.id.send_button).performClick();
        assertEquals(app.getString(R.string.recipients_not_selected_err), ShadowToast.getTextOfLatestToast());
        // None of the refused sends stored a message.
        assertTrue(messages().isEmpty());
    }

    private SelectRecipientsActivity openNewMessage() {
        launchLoggedIn("alice", "alice123").findViewById(R.id.messages_button).performClick();
        MessageThreadListActivity threads = next(MessageThreadListActivity.class);
        clickText(threads, app.getString(R.string.desc_btn_new_message));
        return next(SelectRecipientsActivity.class);
    }

    /** Chooses the number to send from in the dialog the send opens. */
    private void fromNumber(String number) {
        // pick clicks the number in the latest dialog's list and returns that dialog for the
        // confirm below.
        AlertDialog dialog = pick(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes once the send has gone ahead.
        await("sent", () -> !dialog.isShowing());
    }

    /** The texts of the recipient chips, in order. */
    private static List<String> chips(SelectRecipientsActivity screen) {
        ViewGroup area = screen.findViewById(R.id.selected_recipients_area);
        List<String> out = new ArrayList<>();
        // Each chip is expected to be a TextView; another child type would fail the cast.
        for (int i = 0; i < area.getChildCount(); i++) out.add(((TextView) area.getChildAt(i)).getText().toString());
        return out;
    }
}
