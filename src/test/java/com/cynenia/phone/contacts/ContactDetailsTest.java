/*
 * Checks the contact details screen, reached from the home screen through the contact list. The
 * tests fill the platform contacts provider with a raw contact and its data rows, sign in, and
 * wait until the contact's number is matched as callable. They then open the details and check the
 * header and the list of numbers with their rates and local-access rows. Each button's result is
 * checked as well: a message thread, the system editor, a local-access booking with the access
 * number dialled, or a SIP call. Started intents are read from Robolectric's record of started
 * activities.
 */
package com.cynenia.phone.contacts;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.phone.ui.ContactDetailsActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.MessageListActivity;
import com.cynenia.phone.ui.contacts.ContactListActivity;
import com.cynenia.stub.server.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactDetailsTest extends ContactsTestBase {

    /**
     * Adds a data row to the given raw contact; the passed values are filled in with the raw
     * contact id and the mimetype, so each call needs its own ContentValues.
     */
    private void addData(long contact, String mimetype, ContentValues values) {
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** From the home screen through the contact list to the contact's details. */
    private ContactDetailsActivity openDetails(MainActivity main) {
        main.findViewById(R.id.contacts_button).performClick();
        ContactListActivity contacts = next(ContactListActivity.class);
        ViewPager pager = contacts.findViewById(R.id.pager);
        // Page 0 of the pager holds the list of all contacts; exactly one row is expected, for the
        // only contact added.
        ListView list = ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
        await("contact list", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        return next(ContactDetailsActivity.class);
    }

    private Intent nextIntent() {
        // Waits until the click has started an activity, then takes that intent off the queue, so
        // each call returns the next intent in order.
        await("intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void detailsShowAppUserNumberWithRateAndOfferMessageAndEdit() throws Exception {
        long bob = addContact("Bob", "Builder", "+1 415-555-0101");
        ContentValues org = new ContentValues();
        org.put(ContactsContract.CommonDataKinds.Organization.COMPANY, "Acme");
        org.put(ContactsContract.CommonDataKinds.Organization.TITLE, "Foreman");
        addData(bob, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, org);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is enough for the screen to show a bitmap photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        addData(bob, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, photo);

        MainActivity main = launchLoggedIn("alice", "alice123");
        await("balance", () -> text(main, R.id.balance_view).getText().toString().contains("10"));
        // The details are opened only after the sync has matched the number, so the rows below
        // carry their rates.
        await("matched", () -> "1".equals(value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "is_callable", "search_value=?", "+14155550101")));
        ContactDetailsActivity details = openDetails(main);

        assertEquals("Bob Builder", text(details, R.id.name).getText().toString());
        // Company and title are joined with a comma.
        assertEquals("Acme, Foreman", text(details, R.id.company).getText().toString());
        assertTrue(((ImageView) details.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
        ListView numbers = ((ListFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_list_fragment)).getListView();
        // The app user's number for a call over the net, then the same number through local access.
        await("numbers", () -> numbers.getAdapter().getCount() == 3);
        // Row 0 shows the number as stored, not normalised, and its call button ends with the
        // per-minute rate; row 1 is the local-access header.
        assertEquals("+1 415-555-0101", rows(numbers, R.id.display_name).get(0));
        assertTrue(rows(numbers, R.id.btn_call).get(0).endsWith("0.02/min"));
        assertEquals(details.getString(R.string.local_access_header_text), rows(numbers, R.id.header_text).get(1));

        // The message button passes the number, normalised to +14155550101, as the only target.
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.btn_send_message).performClick();
        Intent message = nextIntent();
        assertEquals(MessageListActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(Arrays.asList("+14155550101"), Arrays.asList(message.getStringArrayExtra(MessageListActivity.EXTRA_TARGET_NUMBERS)));

        details.findViewById(R.id.edit_contact_button).performClick();
        Intent edit = nextIntent();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent's uri carries the id that addContact returned.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/" + bob), edit.getData());

        // A number added to the contact meanwhile shows in the open list, over the net and through local access.
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+44 20 7946 0321");
        addData(bob, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        // The new number adds two rows to the three, for 5 in all; getChildCount checks that rows
        // are actually laid out, not just counted by the adapter.
        await("added number shown", () -> numbers.getCount() == 5 && numbers.getChildCount() > 3);
    }

    @Test
    public void anOrdinaryNumberIsCalledOverSipAndThroughLocalAccessFromTheDetails() throws Exception {
        addContact("Gina", "Lowe", "+44 20 7946 0321");
        MainActivity main = launchLoggedIn("alice", "alice123");
        // Matching stores the number normalised, as +442079460321, in the search value.
        await("matched", () -> "1".equals(value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "is_callable", "search_value=?", "+442079460321")));
        // Also waits until the SIP manager can start a call, for the SIP call at the end.
        await("SIP ready", () -> Softphone.getSipCallManager().canStartNewCall());
        ContactDetailsActivity details = openDetails(main);
        ListView numbers = ((ListFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_list_fragment)).getListView();
        // The number for a call over the net, then the same number through local access.
        await("numbers", () -> numbers.getAdapter().getCount() == 3);
        assertEquals("+44 20 7946 0321", rows(numbers, R.id.display_name).get(0));
        // The GB number costs 0.03 a minute, against 0.02 for the US number in the other test.
        assertTrue(rows(numbers, R.id.btn_call).get(0).endsWith("0.03/min"));

        // Local access: the app asks for the phone's own number, confirms, books the bridge and dials the access number.
        numbers.getAdapter().getView(2, null, numbers).findViewById(R.id.btn_call).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.input)).setText("+1 646 555 0199");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is a new dialog, detected by the latest dialog no longer being the
        // prompt.
        await("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dial intent calls the access number, not the contact's number.
        assertEquals(Uri.parse("tel:+12125550000"), dial.getData());
        Backend.LocalAccessRequest booked = backend.localAccessRequests().get(0);
        assertEquals("+442079460321", booked.destination);
        assertEquals("+16465550199", booked.callerId);

        // Row 0 calls over SIP.
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.btn_call).performClick();
        // The call screen shows and the SIP server is asked for the number (how the call goes on is the SIP part's).
        assertEquals(CallScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only the request line of each INVITE is searched for the normalised number.
        await("INVITE", () -> host.sipServer.received("INVITE").stream().anyMatch(r -> r.split("\r?\n")[0].contains("+442079460321")));
    }
}
