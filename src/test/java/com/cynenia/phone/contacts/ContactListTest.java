/*
 * Checks the contact list screen: callable contacts are listed in sorted order with their rates,
 * the search box narrows the list, and a pull to refresh brings a changed rate from the server.
 * The test adds three contacts, signs in, and reads the rows on the first page of the pager.
 */
package com.cynenia.phone.contacts;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.contacts.ContactListActivity;

import org.junit.Test;

import roboguice.RoboGuice;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContactListTest extends ContactsTestBase {

    @Test
    public void listShowsMatchedContactsSearchNarrowsAndPullRefreshSyncs() throws Exception {
        addContact("Bob", "Builder", "+1 415-555-0101");
        addContact("Carol", "Jones", "+1 212-555-0102");
        addContact("Eve", "Nowhere", "+86 10 1234 5678");
        MainActivity main = launchLoggedIn("alice", "alice123");
        main.findViewById(R.id.contacts_button).performClick();
        ContactListActivity screen = next(ContactListActivity.class);
        ViewPager pager = screen.findViewById(R.id.pager);
        ListFragment all = (ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        ListView list = all.getListView();

        // Eve's number has no rate: only the callable contacts are listed, sorted, with their rate.
        await("list", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Bob Builder", "Carol Jones"), rows(list, R.id.name));
        assertTrue(rows(list, R.id.call_rate).get(0).contains("0.02"));
        // The first row, Bob Builder, shows the user marker.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.user_marker).getVisibility());

        clickText(screen, screen.getString(R.string.desc_btn_search));
        ((android.widget.EditText) screen.findViewById(R.id.search_input)).setText("car");
        await("search", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Carol Jones"), rows(list, R.id.name));

        // Carol's number becomes an app user's, so calls to it are free; a pull to refresh brings that from the server.
        String item = "search_value=?";
        // Before the refresh the item, found by its normalised search value, has the ordinary 0.02
        // rate.
        assertEquals("0.02", value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "call_rate", item, "+12125550102"));
        CyneniaContactsSync sync = RoboGuice.getInjector(app).getInstance(CyneniaContactsSync.class);
        // The refresh is made only after the first sync has ended, so the 0.00 rate can come only
        // from the sync the refresh starts.
        await("first sync ended", () -> !sync.isInProgress());
        // Allocating the number to the bob account makes it an app user's number on the server.
        backend.allocate("bob", "+12125550102");
        ((SwipeRefreshLayout.OnRefreshListener) all).onRefresh();
        await("refreshed", () -> "0.00".equals(value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "call_rate", item, "+12125550102")));
    }
}
