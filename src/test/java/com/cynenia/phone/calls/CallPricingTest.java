/*
 * Checks how call cost and balance are shown and enforced. A call's details show the rate and the
 * server's current balance. A call the balance cannot cover is cancelled while ringing, and the
 * store is opened. Balances are set directly on the backend account under its lock.
 */
package com.cynenia.phone.calls;

import com.cynenia.phone.R;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.pjsip.CyneniaSipCallManager.State;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.StoreProductsActivity;

import org.junit.Test;

import java.math.BigDecimal;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CallPricingTest extends CallsTestBase {

    private void setBalance(String balance) {
        synchronized (backend) {
            backend.account("alice").balance = new BigDecimal(balance);
        }
    }

    @Test
    public void detailsShowRateAndBalanceAndACallTheBalanceCannotPayIsEnded() {
        MainActivity main = ready();
        BalanceManager balance = RoboGuice.getInjector(app).getInstance(BalanceManager.class);
        // The app first loads the starting 10.0. The later balance is changed only on the server.
        await("balance", () -> balance.getBalance() == 10.0);
        // The server's balance changed behind the app's back: the call's details tell it.
        setBalance("5.00");
        DialerActivity dialer = openDialer(main);
        CallScreenActivity screen = call(dialer, "+16465550999");
        awaitState(State.CallInProgress);
        await("credit", () -> "Credit: $5.00".equals(text(screen, R.id.call_balance).getText().toString()));
        assertEquals("Rate: $0.02/min", text(screen, R.id.call_rate).getText().toString());
        // During the call the balance manager holds 5.0, the server's figure shown in the call
        // details.
        assertEquals(5.0, balance.getBalance(), 1e-6);
        screen.findViewById(R.id.hangup_button).performClick();
        awaitStandby();

        // A call the balance can't pay for: the app hangs up while it rings and offers the store.
        setBalance("0.01");
        // With this set to -1, the second call is expected to end while ringing, so the server
        // must see exactly one CANCEL.
        host.sipServer.pstnAnswerMillis = -1;
        // A long press on delete clears the number left from the first call before dialing again.
        dialer.findViewById(R.id.delete_button).performLongClick();
        CallScreenActivity second = call(dialer, "+16465550999");
        awaitStandby();
        assertEquals(1, host.sipServer.received("CANCEL").size());
        assertEquals(0.01, balance.getBalance(), 1e-6);
        await("balance shown", () -> "$0.01".equals(text(main, R.id.balance_view).getText().toString()));
        await("store", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(StoreProductsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        await("screen closed", second::isFinishing);
    }
}
