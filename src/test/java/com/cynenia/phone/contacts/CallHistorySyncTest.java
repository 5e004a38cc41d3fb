/*
 * Checks that call records held by the stub backend are copied into the app's call log and kept in
 * step. The first test loads 121 records on sign-in and checks categories, billed minutes, the new
 * flag and the caller's name taken from contacts; a launched update then fetches only a new
 * voicemail. The second test shows a stale in-progress record being dropped and a live one being
 * fetched again until it ends. It also shows the saved resume point,
 * history.last_calls_min_master_id, moving past that call once it is done.
 */
package com.cynenia.phone.contacts;

import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.history.CyneniaCallHistorySync;

import com.cynenia.stub.server.HistoryRecord;

import org.junit.Test;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CallHistorySyncTest extends ContactsTestBase {

    /**
     * Reads one column of the call-log row whose call_id is the server's id; the stale-record
     * check relies on it giving null when no row matches.
     */
    private String call(long callId, String column) {
        return value(CyneniaCallLog.Calls.CONTENT_URI, column, "call_id=?", Long.toString(callId));
    }

    @Test
    public void serverCallRecordsLandInCallLogPageByPageThenOnlyNewOnes() throws Exception {
        addContact("Bob", "Builder", "+1 415-555-0101");
        long start = System.currentTimeMillis() - 3600_000;
        for (int i = 0; i < 120; i++) {
            // Adds 120 answered outbound calls, one second apart, to +16465550000 through
            // +16465550119, each lasting 65 s.
            backend.addCall("alice", "OUTBOUND", "ANSWERED", "+12125550101", String.format("+1646555%04d", i), start + i * 1000, 65);
        }
        long missed = backend.addCall("alice", "INBOUND", "MISSED", "+12125550101", "+14155550101", start + 200_000, 0).MasterId;
        launchLoggedIn("alice", "alice123");

        // 121 records in pages of 100; the first load marks nothing new.
        android.content.SharedPreferences state = app.getSharedPreferences("com.cynenia.history.SYNC_PERSISTENT", 0);
        await("full history", () -> state.getBoolean("history.full_sync_performed", false));
        assertEquals(121, count(CyneniaCallLog.Calls.CONTENT_URI, null));
        // The resume point is the missed call's id, the record added last.
        assertEquals(missed, state.getLong("history.last_calls_min_master_id", 0));
        assertEquals("1", call(1, "cached_category"));
        assertEquals("+16465550000", call(1, "cached_remote_number"));
        // 65 s is billed as 2 started minutes.
        assertEquals("2", call(1, "billed_minutes"));
        assertEquals("2", call(missed, "cached_category"));
        // The first load marks even a missed call as not new.
        assertEquals("0", call(missed, "is_new"));
        // The contacts sync names the caller in the log.
        await("caller named", () -> "Bob Builder".equals(call(missed, "cached_display_name")));

        long vm = backend.leaveVoicemail("alice", "+12125550101", "+14155550101", 12).MasterId;
        RoboGuice.getInjector(app).getInstance(CyneniaCallHistorySync.class).launchHistoryUpdate();
        await("new record", () -> count(CyneniaCallLog.Calls.CONTENT_URI, null) == 122);
        assertEquals("3", call(vm, "cached_category"));
        // A record arriving after the full load is marked new, and its voicemail file is named
        // vm-<id>.wav.
        assertEquals("1", call(vm, "is_new"));
        assertEquals("vm-" + vm + ".wav", call(vm, "file_name"));
    }

    @Test
    public void callInProgressIsFetchedAgainUntilItEndsAndStaleOnesAreDropped() throws Exception {
        long now = System.currentTimeMillis();
        // Started 9 hours ago and still in progress, so it is treated as stale and not kept.
        long stale = backend.addCall("alice", "OUTBOUND", "INPROGRESS", "+12125550101", "+16465550999", now - 9 * 3600_000L, 0).MasterId;
        long done = backend.addCall("alice", "OUTBOUND", "ANSWERED", "+12125550101", "+16465550123", now - 120_000, 60).MasterId;
        HistoryRecord live = backend.addCall("alice", "INBOUND", "INPROGRESS", "+12125550101", "+14155550101", now - 30_000, 0);
        long after = backend.addCall("alice", "INBOUND", "MISSED", "+12125550101", "+14155550102", now - 10_000, 0).MasterId;
        launchLoggedIn("alice", "alice123");
        android.content.SharedPreferences state = app.getSharedPreferences("com.cynenia.history.SYNC_PERSISTENT", 0);
        await("full history", () -> state.getBoolean("history.full_sync_performed", false));

        assertNull(call(stale, "_id"));
        // Subtype 5 marks the live call as still in progress; it becomes 2 once the call ends.
        assertEquals("5", call(live.MasterId, "subtype"));
        assertEquals(3, count(CyneniaCallLog.Calls.CONTENT_URI, null));
        // The next load starts before the call in progress.
        assertEquals(done, state.getLong("history.last_calls_min_master_id", 0));

        // Once finished, the 95 s call shows 2 billed minutes, and the record is updated in place,
        // so the count stays at 3.
        backend.finishCall(live, "ANSWERED", 95);
        RoboGuice.getInjector(app).getInstance(CyneniaCallHistorySync.class).launchHistoryUpdate();
        await("call ended", () -> "2".equals(call(live.MasterId, "subtype")));
        assertEquals("2", call(live.MasterId, "billed_minutes"));
        assertEquals(3, count(CyneniaCallLog.Calls.CONTENT_URI, null));
        // With no call in progress left, the resume point moves on to the missed call, the last
        // record.
        await("resume point", () -> state.getLong("history.last_calls_min_master_id", 0) == after);
    }
}
