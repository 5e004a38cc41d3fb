/*
 * Checks the contact sync against the stub backend. It covers matching the address book on sign-in
 * and sending only changes after edits. It also covers backing off after a failed sync, blocking
 * and unblocking, and wiping the matches when another user signs in. The last test removes a
 * listener from another thread while a callback runs. Sync events are gathered into events through
 * a listener, and the tests wait on those events and on rows of the app's contacts provider,
 * comparing them with the server's copy of the account's contacts.
 */
package com.cynenia.phone.contacts;

import android.provider.ContactsContract;

import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.stub.server.Account;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ContactSyncTest extends ContactsTestBase {
    /**
     * Filled by the listener that sync() adds and polled by await while events arrive, so access
     * to the list is synchronized.
     */
    private final List<CyneniaContactsSync.SyncEvent> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Gets the injected sync and adds a listener that records each event; calling it twice would
     * add a second listener and record every event twice.
     */
    private CyneniaContactsSync sync() {
        CyneniaContactsSync sync = RoboGuice.getInjector(app).getInstance(CyneniaContactsSync.class);
        sync.addSyncEventListener((event, params) -> events.add(event));
        return sync;
    }

    private String contact(long id, String column) {
        return value(CyneniaContactsProvider.CONTACTS_CONTENT_URI, column, "_id=?", Long.toString(id));
    }

    /**
     * Under the backend's lock, finds the sequence number of the server item whose uid is the
     * given contact id; the result is null when the server holds no such item, as after a delete.
     */
    private Long serverSeq(long uid) {
        synchronized (backend) {
            for (Account.ContactItem i : backend.account("alice").contacts.values()) if (i.uid == uid) return i.seq;
        }
        return null;
    }

    @Test
    public void addressBookIsMatchedThenOnlyChangesAreSent() throws Exception {
        long bob = addContact("Bob", "Builder", "+1 415-555-0101");
        long carol = addContact("Carol", "Jones", "+44 20 7946 0000");
        launch();
        // The listener is added before sign-in, so no event of the first sync is missed.
        CyneniaContactsSync sync = sync();
        signOn(next(LoginActivity.class), "alice", "alice123");

        await("sync completed", () -> events.contains(CyneniaContactsSync.SyncEvent.UpdateCompleted));
        assertEquals("1", contact(carol, "is_callable_user"));
        assertEquals("Bob Builder", contact(bob, "display_name"));
        assertEquals("0.02", contact(bob, "cached_min_rate"));
        assertEquals("0.03", contact(carol, "cached_min_rate"));
        assertEquals("GB", contact(carol, "cached_country"));
        // Both items can be called through the service: bob's number is an app user's and free, carol's costs the GB rate.
        assertEquals("1", value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "is_callable", "search_value=?", "+442079460000"));
        assertEquals("0.00", value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "call_rate", "search_value=?", "+14155550101"));
        assertEquals("0.03", value(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, "call_rate", "search_value=?", "+442079460000"));
        // Kept to show later that the resync leaves Bob's server item untouched.
        long bobSeq = serverSeq(bob);

        // The user edits the address book: the app sees the change and syncs the difference.
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id=?", new String[] {Long.toString(carol)});
        long dave = addContact("Dave", "Meyer", "+49 30 1234567");
        await("resynced", () -> "DE".equals(contact(dave, "cached_country")) && contact(carol, "_id") == null);
        assertNull(serverSeq(carol));
        // The same seq shows Bob's item was not sent again; only Carol's removal and Dave's
        // addition were sent.
        assertEquals(bobSeq, (long) serverSeq(bob));
        assertFalse(events.contains(CyneniaContactsSync.SyncEvent.UpdateFailed));

        // The server stops answering, once the syncs asked for so far have run: the failed sync is
        // not run again and again right away.
        events.clear();
        sync.unblockSync();
        await("earlier syncs run", () -> events.contains(CyneniaContactsSync.SyncEvent.SyncUnblocked));
        // Only requests named MatchContacts2 go unanswered.
        host.server.unanswered = "MatchContacts2";
        sync.scheduleDeltaSyncForce();
        await("failed", () -> events.contains(CyneniaContactsSync.SyncEvent.UpdateFailed));
        // A condition that never holds makes this just let 2 s pass, time enough for repeated
        // attempts to show up as further failures.
        host.waitFor(() -> false, 2000);
        assertEquals(1, Collections.frequency(events, CyneniaContactsSync.SyncEvent.UpdateFailed));
        // Once it answers, the next change is synced at once.
        host.server.unanswered = null;
        long erin = addContact("Erin", "Moss", "+44 20 7946 0001");
        await("synced after the failure", () -> "GB".equals(contact(erin, "cached_country")));
    }

    @Test
    public void blockedSyncSendsNothingUntilUnblockedAndAnotherUserWipesTheMatches() throws Exception {
        long bob = addContact("Bob", "Builder", "+1 415-555-0101");
        launch();
        CyneniaContactsSync sync = sync();
        signOn(next(LoginActivity.class), "alice", "alice123");
        await("sync completed", () -> events.contains(CyneniaContactsSync.SyncEvent.UpdateCompleted));

        // The same user keeps the matches (a forced sync forgets the user, as reset() says).
        sync.verifyUser("alice");
        // launchForceStop blocks the sync; the matches are checked only after SyncBlocked confirms
        // the block.
        sync.launchForceStop();
        await("blocked", () -> events.contains(CyneniaContactsSync.SyncEvent.SyncBlocked));
        assertEquals("1", contact(bob, "is_callable_user"));
        events.clear();
        long dave = addContact("Dave", "Meyer", "+49 30 1234567");
        // A change made while the sync is blocked only interrupts the update: Dave is neither in
        // the app's contacts nor on the server.
        await("interrupted", () -> events.contains(CyneniaContactsSync.SyncEvent.UpdateInterrupted));
        assertNull(contact(dave, "_id"));
        assertNull(serverSeq(dave));

        sync.unblockSync();
        // Unblocking is followed here by a forced delta sync that sends the change held back.
        sync.scheduleDeltaSyncForce();
        await("synced", () -> events.contains(CyneniaContactsSync.SyncEvent.UpdateCompleted));
        assertEquals("DE", contact(dave, "cached_country"));

        // Another user's sign-in wipes the matches.
        events.clear();
        // Verifying a different user before unblocking is what clears both provider tables.
        sync.verifyUser("bob");
        sync.unblockSync();
        await("wiped", () -> events.contains(CyneniaContactsSync.SyncEvent.SyncUnblocked));
        assertEquals(0, count(CyneniaContactsProvider.CONTACTS_CONTENT_URI, null));
        assertEquals(0, count(CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI, null));
        assertNull(contact(bob, "_id"));
    }

    @Test
    public void aCallbackThatWaitsForAnotherThreadsRemovalSeesItFinish() throws Exception {
        launch();
        CyneniaContactsSync sync = sync();
        AtomicBoolean removed = new AtomicBoolean();
        CountDownLatch answered = new CountDownLatch(1);
        sync.addSyncEventListener(new CyneniaContactsSync.IContactsSyncEventListener() {
            @Override
            public void onContactSyncEvent(CyneniaContactsSync.SyncEvent event, Object... params) {
                // Reacts to the first UpdateCompleted only; once the latch is down, later events
                // return at once.
                if (event != CyneniaContactsSync.SyncEvent.UpdateCompleted || answered.getCount() == 0) return;
                // As the reset's runner does: another thread drops this listener while the callback waits for it.
                Thread runner = new Thread(() -> sync.removeSyncEventListener(this));
                runner.start();
                try {
                    runner.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // True only if the removal finished within the wait, meaning it did not block on
                // the callback in progress.
                removed.set(!runner.isAlive());
                answered.countDown();
            }
        });
        signOn(next(LoginActivity.class), "alice", "alice123");

        await("callback answered", () -> answered.getCount() == 0);
        assertTrue(removed.get());
    }
}
