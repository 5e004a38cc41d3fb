/*
 * Gives each test empty app databases and lets it add contacts to the device's contacts provider.
 * Before each test, reflection clears the static sSingleton field of both database helper classes,
 * so no helper instance from the previous test is reused. Tests then add address-book entries with
 * addContact and inspect the app through the helpers: clickText taps a visible view by its text,
 * rows reads a view out of every list row, and value and count query the app's content resolver.
 */
package com.cynenia.phone.contacts;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynenia.phone.AppTestBase;
import com.cynenia.phone.data.CallsDbHelper;
import com.cynenia.phone.data.ContactsDbHelper;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/** Fresh app databases for each test, and the phone's address book as a contacts app writes it. */
public abstract class ContactsTestBase extends AppTestBase {

    @Before
    public void freshDatabases() throws Exception {
        // The open helpers are static singletons holding the previous test's application.
        for (Class<?> helper : new Class<?>[] {ContactsDbHelper.class, CallsDbHelper.class}) {
            // getDeclaredField throws NoSuchFieldException if a helper has no field of exactly
            // this name, which fails every test before it starts.
            Field field = helper.getDeclaredField("sSingleton");
            // setAccessible lets the field be written even when it is not public.
            field.setAccessible(true);
            // A null target object is how a static field is set; the value written is null.
            field.set(null, null);
        }
    }

    /** Adds a contact with a name and phone numbers to the phone's address book; returns its id. */
    protected long addContact(String given, String family, String... numbers) throws Exception {
        // All inserts go in one batch, so the later inserts can refer back to the result of the
        // first.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type makes the raw contact a local one, not tied to any sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
        // withValueBackReference with index 0 fills RAW_CONTACT_ID with the id from operation 0,
        // the raw contact insert. DISPLAY_NAME joins the two names with one space, e.g. "Bob" and
        // "Builder" give "Bob Builder".
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, given + " " + family)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        // Each number becomes its own phone data row, typed as mobile; with no numbers the contact
        // has only a name.
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        // Result 0 belongs to the raw contact insert, so the id parsed from its uri is the raw
        // contact's id.
        return ContentUris.parseId(app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }

    /** Clicks the visible view showing this text, as the user taps it. */
    protected static void clickText(Activity activity, CharSequence text) {
        // The search starts at the window's decor view, so it covers the whole window.
        View view = find(activity.getWindow().getDecorView(), text.toString());
        // Fails the test, naming the text, when no visible view matches.
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the target; buttons match too, since they are TextViews.
     */
    private static View find(View view, String text) {
        // An invisible or gone view hides its whole subtree, so nothing under it is searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The match is exact and case-sensitive; a view containing the text among other words does
        // not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of a view in each row the list's adapter shows; null for rows without it. */
    protected static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds each row from scratch, with no recycled view, so this also reads
            // rows that are not laid out on screen.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            // A row without a view of this id adds null, which keeps list positions aligned with
            // adapter positions.
            out.add(text == null ? null : text.getText().toString());
        }
        return out;
    }

    /** The first row's first column, or null. */
    protected String value(Uri uri, String column, String selection, String... args) {
        // Only the requested column is fetched, and try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection, args, null)) {
            // Null covers both a query that returns no cursor and a query with no rows.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Returns -1 for a null cursor, which keeps that case apart from an empty result (0). A null
     * selection counts every row.
     */
    protected int count(Uri uri, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, args, null)) {
            return c == null ? -1 : c.getCount();
        }
    }
}
