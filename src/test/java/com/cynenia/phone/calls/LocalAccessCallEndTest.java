/*
 * Checks that the app refreshes the balance and the call history when the phone's own cellular
 * call ends after a local-access call bridged by the backend. The backend books and completes the
 * bridge while the phone is off-hook, and the refresh is expected only once the phone goes idle.
 */
package com.cynenia.phone.calls;

import android.telephony.TelephonyManager;

import com.cynenia.phone.R;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LocalAccessCallEndTest extends CallsTestBase {

    @Test
    public void endOfThePhonesCallRefreshesBalanceAndHistory() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        android.content.SharedPreferences history = app.getSharedPreferences("com.cynenia.history.SYNC_PERSISTENT", 0);
        // Both the full history sync and the starting $10.00 balance must be in place before the
        // call, so any later change can come only from the refresh.
        await("history and balance", () -> history.getBoolean("history.full_sync_performed", false)
                && "$10.00".equals(text(main, R.id.balance_view).getText().toString()));
        // Booked as the contact details screen books it (ContactDetailsTest); the phone dials the access number.
        backend.requestLocalAccess("alice", "+16465550999", "+16465550199", backend.localAccessDid(backend.account("alice")), "+12125550101");
        // Simulates the phone's state broadcast going off-hook, as when the access number is
        // dialled.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The server bridges it for 2 min 5 s (3 started minutes at 0.02).
        assertNotNull(backend.completeLocalAccessCall("+16465550199", 125));
        // Still empty while the phone is off-hook: the history is not fetched before the call
        // ends.
        assertEquals("", CyneniaCallLog.Calls.getLastCallNumber(app));
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        // $10.00 minus the $0.06 charged for the bridge.
        await("balance refreshed", () -> "$9.94".equals(text(main, R.id.balance_view).getText().toString()));
        await("history refreshed", () -> "+16465550999".equals(CyneniaCallLog.Calls.getLastCallNumber(app)));
    }
}
