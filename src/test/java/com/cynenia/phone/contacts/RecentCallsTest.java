/*
 * Drives the recent calls screens with Robolectric against the backend. Calls and voicemails are
 * put on the backend, the user signs in, and each test walks the screens as a user would.
 * openRecent waits for the sign-in syncs to settle, opens the list from the home screen and runs
 * the main looper past the delayed caller lookup. page, detailsTab, contextMenu and optionsMenu
 * reach into the pagers and menus. The checks compare the rows shown, the local call log and the
 * server's VOICE history, covering the missed-call badge, grouping and deletes, voicemail download
 * and playback, the per-party details screen, and deletes the server refuses.
 */
package com.cynenia.phone.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.PlayAudioActivity;
import com.cynenia.phone.ui.ext.SlidingTabLayout;
import com.cynenia.phone.ui.recent.RecentCallsListActivity;
import com.cynenia.phone.ui.recentdetails.RecentCallDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentCallsTest extends ContactsTestBase {
    /**
     * The account's own number and Bob's number in the form the backend records. addContact stores
     * Bob with spaces and dashes, so rows show his name only when the app matches the two forms.
     */
    static final String MINE = "+12125550101", BOB = "+14155550101";

    /**
     * Opens the recent calls from the home screen once the sign-in's syncs have run, and lets the
     * time pass after the first draw at which the screen's caller lookup starts.
     */
    protected RecentCallsListActivity openRecent(MainActivity main) {
        SharedPreferences history = app.getSharedPreferences("com.cynenia.history.SYNC_PERSISTENT", 0);
        SharedPreferences contacts = app.getSharedPreferences("com.cynenia.contacts.SYNC_PERSISTENT", 0);
        CyneniaContactsSync sync = RoboGuice.getInjector(app).getInstance(CyneniaContactsSync.class);
        // Three conditions mark sign-in as settled: the full history sync flag is set, the
        // contacts sync has stored a non-empty server timestamp, and the contacts sync is not
        // running.
        await("sign-in syncs", () -> history.getBoolean("history.full_sync_performed", false)
                && !contacts.getString("last_server_timestamp", "").isEmpty() && !sync.isInProgress());
        main.findViewById(R.id.history_button).performClick();
        RecentCallsListActivity screen = next(RecentCallsListActivity.class);
        // Page 0 of the pager is the calls list; the voicemail test reads page 1.
        ListView calls = page(screen, 0);
        // getChildCount counts only laid-out rows, so this also waits for the list to be drawn,
        // not just filled.
        await("calls shown", () -> calls.getChildCount() > 0);
        // The caller lookup starts a second after the list's first draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    protected static ListView page(RecentCallsListActivity screen, int index) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // The casts require the pager's adapter to be a FragmentPagerAdapter whose pages are
        // ListFragments; any other adapter throws ClassCastException.
        return ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index)).getListView();
    }

    /** Picks an item of the row's context menu, as a long press and a tap on the item do. */
    protected void contextMenu(ListView list, int position, CharSequence item) {
        // getChildAt indexes only children on screen, so the row must be laid out first; position
        // counts from the first visible row.
        await("row shown", () -> list.getChildCount() > position);
        list.showContextMenuForChild(list.getChildAt(position));
        // The latest alert dialog is taken to be the context menu the long press just opened.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by the toString of each adapter entry, so the title must be exact.
            if (item.toString().equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        // Throwing, rather than returning quietly, makes a missing item fail the test.
        throw new AssertionError("no menu item " + item);
    }

    /** Opens the screen's options menu, as the menu key does, and picks an item by its title. */
    protected static void optionsMenu(android.app.Activity screen, CharSequence title) {
        // An empty RoboMenu is filled by the activity's own callbacks: onCreatePanelMenu first,
        // then onPreparePanel, the order the framework follows before showing the menu.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only a visible item with exactly this title counts; hidden items with the same title
            // are skipped.
            if (title.toString().equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
                screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private int serverCalls() {
        // Counts the VOICE history records the backend returns for the account.
        return backend.fetchHistory("alice", "VOICE", 0, 100).size();
    }

    @Test
    public void missedCallsShowOnTheHomeBadgeUntilTheListIsOpened() throws Exception {
        MainActivity main = launchLoggedIn("alice", "alice123");
        SharedPreferences history = app.getSharedPreferences("com.cynenia.history.SYNC_PERSISTENT", 0);
        // Waiting for the first full load means the two calls below arrive through an update, not
        // the initial load.
        await("first history load", () -> history.getBoolean("history.full_sync_performed", false));
        long now = System.currentTimeMillis();
        // Two missed calls from two different numbers, a minute and half a minute ago, both with
        // length 0.
        backend.addCall("alice", "INBOUND", "MISSED", MINE, BOB, now - 60_000, 0);
        backend.addCall("alice", "INBOUND", "MISSED", MINE, "+16465550123", now - 30_000, 0);
        // Asks the history sync for an update so the new calls reach the local log.
        RoboGuice.getInjector(app).getInstance(CyneniaCallHistorySync.class).launchHistoryUpdate();
        // is_new=1 marks unseen calls; both must be stored before the home screen reads the count.
        await("missed calls synced", () -> count(CyneniaCallLog.Calls.CONTENT_URI, "is_new=1") == 2);

        // A new home activity is built after the sync, so its badge reflects the two stored calls.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2", text(home, R.id.history_badge).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.history_badge).getVisibility());

        openRecent(home);
        // Opening the list clears is_new on every call.
        assertEquals(0, count(CyneniaCallLog.Calls.CONTENT_URI, "is_new=1"));
        // A second rebuilt home screen hides the badge entirely (GONE), not just with a zero
        // count.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.history_badge).getVisibility());
    }

    @Test
    public void callsAreGroupedByNumberAndTypeThenDeletedOneByOneAndAll() throws Exception {
        // Bob's number is stored with spaces and a dash, while the calls use BOB's plain form.
        addContact("Bob", "Builder", "+1 415-555-0101");
        // Five calls start an hour ago, one minute apart. The last argument is the call's length:
        // 60, 60, 0, 30 and 90.
        long t = System.currentTimeMillis() - 3600_000;
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, BOB, t, 60);
        backend.addCall("alice", "INBOUND", "ANSWERED", MINE, BOB, t + 60_000, 60);
        backend.addCall("alice", "INBOUND", "MISSED", MINE, BOB, t + 120_000, 0);
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, "+16465550123", t + 180_000, 30);
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, BOB, t + 240_000, 90);
        MainActivity main = launchLoggedIn("alice", "alice123");
        RecentCallsListActivity screen = openRecent(main);
        ListView calls = page(screen, 0);

        // Newest first: Bob's calls either way as one row, the other number, Bob's missed call.
        await("grouped rows", () -> rows(calls, R.id.caller_name).equals(Arrays.asList("Bob Builder", "+16465550123", "Bob Builder")));
        // The grouped row counts Bob's three answered calls, outgoing and incoming alike. Its date
        // is that of the newest, and the missed call stays a separate row.
        assertTrue(rows(calls, R.id.call_date).get(0).startsWith("3 times, last: "));

        // Deleting the grouped row removes all three of its calls, locally and on the server.
        contextMenu(calls, 0, screen.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deleted", () -> calls.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("+16465550123", "Bob Builder"), rows(calls, R.id.caller_name));
        // Five calls minus the group's three leaves two on the server.
        assertEquals(2, serverCalls());

        // Clearing the call log must empty both the local log (a null selection counts every row)
        // and the server's VOICE history.
        optionsMenu(screen, screen.getString(R.string.recent_calls_clear_call_log));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("cleared", () -> calls.getAdapter().getCount() == 0);
        assertEquals(0, count(CyneniaCallLog.Calls.CONTENT_URI, null));
        assertEquals(0, serverCalls());
    }

    @Test
    public void voicemailIsDownloadedFromServerAndPlayed() throws Exception {
        MainActivity main = launchLoggedIn("alice", "alice123");
        android.content.SharedPreferences history = app.getSharedPreferences("com.cynenia.history.SYNC_PERSISTENT", 0);
        // The voicemail is left after the first full load, so it arrives through a later sync.
        await("first history load", () -> history.getBoolean("history.full_sync_performed", false));
        // A length of 12 here matches the 12000 ms given to the media shadows and the "0:12"
        // checked later.
        long vm = backend.leaveVoicemail("alice", MINE, BOB, 12).MasterId;
        // The file name is built from the voicemail's MasterId. The download is expected under
        // that name in the app's private files directory.
        String file = "vm-" + vm + ".wav";
        // The device's media framework knows the length of the file it will play.
        String path = app.getFileStreamPath(file).getPath();
        // Robolectric's metadata retriever and media player know nothing about a path unless it is
        // registered, so the path is registered before the file exists.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // MediaInfo takes the length, 12000 ms, and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(12000, 0));
        RecentCallsListActivity screen = openRecent(main);

        // The tab strip's first child is the row of tab views, and its second child switches to
        // the voicemail page.
        SlidingTabLayout tabs = screen.findViewById(R.id.sliding_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        ListView voicemails = page(screen, 1);
        await("voicemail row", () -> voicemails.getChildCount() == 1);
        // Before playback the voicemail is still marked new.
        assertEquals("1", value(CyneniaCallLog.Calls.CONTENT_URI, "is_new", "call_id=?", Long.toString(vm)));
        voicemails.getChildAt(0).findViewById(R.id.play_audio_button).performClick();
        PlayAudioActivity player = next(PlayAudioActivity.class);

        Button upper = player.findViewById(R.id.upper_button);
        // Playback has started once the upper button offers pause.
        await("playing", () -> player.getString(R.string.pause).equals(upper.getText().toString()));
        // The saved file must equal the backend's file byte for byte.
        assertArrayEquals(backend.file(file), Files.readAllBytes(app.getFileStreamPath(file).toPath()));
        assertEquals("0:12", text(player, R.id.remaining_time).getText().toString());
        // Playing the voicemail clears its is_new flag.
        assertEquals("0", value(CyneniaCallLog.Calls.CONTENT_URI, "is_new", "call_id=?", Long.toString(vm)));
        upper.performClick();
        // A second tap pauses playback, and the button offers play again.
        assertEquals(player.getString(R.string.play), upper.getText().toString());
    }

    /** Tabs of the details screen: outgoing, incoming, missed, voicemail. */
    private static ListView detailsTab(RecentCallDetailsActivity details, int index) {
        // The tab click and the pager page use the same index, so tab order and page order must
        // match.
        SlidingTabLayout tabs = details.findViewById(R.id.sliding_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        ViewPager pager = details.findViewById(R.id.pager);
        return ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index)).getListView();
    }

    @Test
    public void callDetailsShowTheCallsAndVoicemailsOfOneParty() throws Exception {
        addContact("Bob", "Builder", "+1 415-555-0101");
        // Calls start an hour ago, a minute apart. Bob also leaves a voicemail, which lands on the
        // details screen's fourth tab.
        long t = System.currentTimeMillis() - 3600_000;
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, BOB, t, 60);
        backend.addCall("alice", "INBOUND", "ANSWERED", MINE, BOB, t + 60_000, 150);
        backend.addCall("alice", "INBOUND", "MISSED", MINE, BOB, t + 120_000, 0);
        backend.leaveVoicemail("alice", MINE, BOB, 12);
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, "+16465550123", t + 180_000, 30);
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, BOB, t + 240_000, 90);
        RecentCallsListActivity screen = openRecent(launchLoggedIn("alice", "alice123"));
        ListView calls = page(screen, 0);
        // Row 0 must be Bob's before its info button is pressed.
        await("Bob's row", () -> calls.getChildCount() == 4 && rows(calls, R.id.caller_name).get(0).equals("Bob Builder"));

        calls.getChildAt(0).findViewById(R.id.show_call_info_button).performClick();
        RecentCallDetailsActivity details = next(RecentCallDetailsActivity.class);
        // The header shows the number as the calls record it, at once, while the name comes in
        // later and is waited for.
        assertEquals(BOB, text(details, R.id.phone_number).getText().toString());
        await("header", () -> "Bob Builder".equals(text(details, R.id.name).getText().toString()));
        // For this number the call button ends with a per-minute rate of 0.00.
        assertTrue(text(details, R.id.btn_call).getText().toString().endsWith("0.00/min"));

        ListView outgoing = detailsTab(details, 0);
        await("outgoing", () -> outgoing.getAdapter() != null && outgoing.getAdapter().getCount() == 2);
        // Outgoing calls are listed newest first: the call of 90 shows "2 min" and the call of 60
        // shows "1 min".
        assertEquals(Arrays.asList("2 min", "1 min"), rows(outgoing, R.id.call_duration));
        ListView incoming = detailsTab(details, 1);
        await("incoming", () -> incoming.getAdapter() != null && incoming.getAdapter().getCount() == 1);
        // The one answered incoming call, of length 150, shows "3 min"; the missed call goes to
        // its own tab.
        assertEquals(Arrays.asList("3 min"), rows(incoming, R.id.call_duration));
        ListView missed = detailsTab(details, 2);
        await("missed", () -> missed.getAdapter() != null && missed.getAdapter().getCount() == 1);
        ListView voicemail = detailsTab(details, 3);
        // The voicemail tab holds Bob's one voicemail.
        await("voicemail", () -> voicemail.getAdapter() != null && voicemail.getAdapter().getCount() == 1);
    }

    @Test
    public void callDetailsOfAContactWithNoRateShowTheContact() throws Exception {
        // The contact's number has spaces, while the call records "+861012345678" with none.
        addContact("Eve", "Nowhere", "+86 10 1234 5678");
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, "+861012345678", System.currentTimeMillis() - 60_000, 60);
        RecentCallsListActivity screen = openRecent(launchLoggedIn("alice", "alice123"));
        ListView calls = page(screen, 0);
        await("Eve's row", () -> calls.getChildCount() == 1 && rows(calls, R.id.caller_name).get(0).equals("Eve Nowhere"));

        calls.getChildAt(0).findViewById(R.id.show_call_info_button).performClick();
        // The details activity is built from the started intent through a controller, so the test
        // can recreate it later.
        await("details", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<RecentCallDetailsActivity> controller =
                Robolectric.buildActivity(RecentCallDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        RecentCallDetailsActivity details = controller.get();
        await("header", () -> "Eve Nowhere".equals(text(details, R.id.name).getText().toString()));
        // With no rate for this number, the call button shows the plain call label instead of a
        // per-minute price.
        assertEquals(details.getString(R.string.call), text(details, R.id.btn_call).getText().toString());
        ListView outgoing = detailsTab(details, 0);
        await("outgoing", () -> outgoing.getAdapter() != null && outgoing.getAdapter().getCount() == 1);

        // Turned sideways, the screen is built again from the loaded data.
        controller.recreate();
        // After recreate, controller.get() returns the new instance, so the header is read from
        // the rebuilt screen.
        await("header again", () -> "Eve Nowhere".equals(text(controller.get(), R.id.name).getText().toString()));
    }

    @Test
    public void callsStayWhenTheServerRefusesToDeleteThem() throws Exception {
        backend.addCall("alice", "OUTBOUND", "ANSWERED", MINE, "+16465550123", System.currentTimeMillis() - 60_000, 30);
        RecentCallsListActivity screen = openRecent(launchLoggedIn("alice", "alice123"));
        ListView calls = page(screen, 0);
        await("row", () -> calls.getChildCount() == 1);
        // The password was changed elsewhere: the session ends and signing on again fails.
        synchronized (backend) {
            // The password is changed while holding the backend's lock. With the sessions dropped,
            // the app's next sign-on fails.
            backend.account("alice").password = "changed";
        }
        backend.dropSessions("alice");

        contextMenu(calls, 0, screen.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // Only a prefix is compared: the error message formatted with an empty argument.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.err_failed_to_delete_call_record, "")));
        // The refused delete leaves the call in the local log and on the server.
        assertEquals(1, count(CyneniaCallLog.Calls.CONTENT_URI, null));
        assertEquals(1, serverCalls());

        // Refused once the details screen, where the delete was asked for, is closed.
        calls.getChildAt(0).findViewById(R.id.show_call_info_button).performClick();
        await("details", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<RecentCallDetailsActivity> details =
                Robolectric.buildActivity(RecentCallDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ListView outgoing = detailsTab(details.get(), 0);
        await("outgoing", () -> outgoing.getAdapter() != null && outgoing.getAdapter().getCount() == 1);
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler comes back in the finally block.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            CountDownLatch answered = new CountDownLatch(1);
            // While this lock is held, backend calls that synchronize on it must wait, so the
            // delete's reply can come only after the details screen is destroyed.
            synchronized (backend) {
                contextMenu(outgoing, 0, screen.getString(R.string.delete));
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Pause, stop and destroy, in lifecycle order, as closing the screen does.
                details.pause().stop().destroy();
                // Requests run one at a time: this runs once the delete's reply is handled.
                AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
            }
            // Up to thirty seconds for the queued task; false means the serial queue never reached
            // it.
            assertTrue(answered.await(30, TimeUnit.SECONDS));
            // Waits briefly in case a crash from the late reply is still being reported; the list
            // must stay empty.
            host.waitFor(() -> !crashes.isEmpty(), 1000);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The refused delete still leaves the call on the server.
        assertEquals(1, serverCalls());
    }
}
