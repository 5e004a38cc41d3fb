/*
 * Tests the balance display, the credit store and buying credit through the app's screens, the
 * backend and the billing service held by the host. Each test logs in, opens the store through a
 * controller held in a field, and awaits list, dialog, toast or log state. The @After method tears
 * down any store that was opened. Purchases are checked against the server balance. Replayed
 * Google Play broadcasts are found with lastBroadcast, and their handling is confirmed through the
 * Robolectric log.
 */
package com.cynenia.phone.store;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.cynenia.phone.AppTestBase;
import com.cynenia.phone.R;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.StoreProductsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balance, the credit store and buying credit, from the app's screens against the stub server and the billing stand-in. */
public class StoreTest extends AppTestBase {
    /**
     * Kept so closeStore can run the store activity's lifecycle to its end after each test.
     */
    private ActivityController<StoreProductsActivity> store;

    @After
    public void closeStore() {
        if (store != null) {
            // The lifecycle is run in the order pause, stop, destroy.
            store.pause().stop().destroy();
        }
    }

    /** Opens the store the way CallScreenActivity does. */
    private StoreProductsActivity openStore() {
        store = Robolectric.buildActivity(StoreProductsActivity.class, new Intent(app, StoreProductsActivity.class)).setup();
        return store.get();
    }

    private ListView products(StoreProductsActivity activity) {
        ListView list = activity.getListView();
        // The list is ready once it is visible and has three rows.
        await("products", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        return list;
    }

    private static boolean dialogGone() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Having no dialog at all counts as gone.
        return dialog == null || !dialog.isShowing();
    }

    /** What Google Play last sent the app with this action. */
    private Intent lastBroadcast(String action) {
        // The loop keeps the last match, so a replay resends the latest intent; it returns null if
        // none was sent.
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.contains(text));
    }

    private BigDecimal serverBalance() {
        return backend.account("alice").balance;
    }

    @Test
    public void homeAndStoreHeaderShowServerBalanceAndHeaderTapRefreshesIt() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        // The server balance of 10 is shown formatted as "$10.00".
        await("home balance", () -> "$10.00".equals(text(main, R.id.balance_view).getText().toString()));
        StoreProductsActivity screen = openStore();
        TextView header = text(screen, R.id.balance_header);
        await("store header", () -> "Your balance: $10.00".equals(header.getText().toString()));

        backend.credit("alice", new BigDecimal("2.50"));
        header.performClick();
        // The header tap fetches the balance again: 10.00 + 2.50 = 12.50.
        await("refreshed header", () -> "Your balance: $12.50".equals(header.getText().toString()));
    }

    @Test
    public void storeListsServerProductsWithLocalizedPrices() {
        launchLoggedIn("alice", "alice123");
        ListView list = products(openStore());
        TextView name = list.getChildAt(0).findViewById(R.id.product_name);
        TextView price = list.getChildAt(0).findViewById(R.id.product_price);
        assertEquals("Calling credit 5 USD", name.getText().toString());
        // Prices are shown in localised currency format.
        assertEquals("$4.99", price.getText().toString());
        assertEquals("$24.99", ((TextView) list.getChildAt(2).findViewById(R.id.product_price)).getText().toString());
        // No progress dialog is left open after loading.
        assertTrue(dialogGone());
    }

    @Test
    public void cancelledPurchaseCreditsNothingAndStoreStaysOpen() {
        launchLoggedIn("alice", "alice123");
        StoreProductsActivity screen = openStore();
        ListView list = products(screen);
        shadowOf(list).performItemClick(0);
        // A dialog is open while the billing answer is pending.
        assertFalse(dialogGone());
        await("purchase answer", StoreTest::dialogGone);
        assertFalse(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        // The cancelled purchase leaves the store open with no toast, and the server balance is
        // still 10.00.
        assertEquals(new BigDecimal("10.00"), serverBalance());
    }

    @Test
    public void paidPurchaseIsValidatedCreditedOnceAndNewBalanceShows() throws Exception {
        host.billing.answer = MarketBillingService.Answer.PAY;
        // The server gets the billing public key so it can verify the purchase. The first product
        // adds 5, so 10.00 becomes 15.00.
        backend.setStorePublicKey(MarketBillingService.publicKeyBase64());
        MainActivity main = launchLoggedIn("alice", "alice123");
        StoreProductsActivity screen = openStore();
        shadowOf(products(screen)).performItemClick(0);
        await("store closed", screen::isFinishing);
        await("home balance", () -> "$15.00".equals(text(main, R.id.balance_view).getText().toString()));
        assertEquals(new BigDecimal("15.00"), serverBalance());

        // Google Play sends the same notification again: the order is not credited twice.
        app.sendBroadcast(lastBroadcast("com.android.vending.billing.PURCHASE_STATE_CHANGED"));
        // The repeated notification is logged with "unknown nonce", and the balance stays 15.00.
        await("replay ignored", () -> logged("unknown nonce"));
        assertEquals(new BigDecimal("15.00"), serverBalance());
    }

    @Test
    public void purchaseTheServerCannotVerifyStaysUnconfirmedUntilGooglePlayNotifiesAgain() throws Exception {
        // No public key is set this time, so the server cannot verify the purchase, and
        // "Transaction failed" is logged.
        host.billing.answer = MarketBillingService.Answer.PAY;
        MainActivity main = launchLoggedIn("alice", "alice123");
        StoreProductsActivity screen = openStore();
        shadowOf(products(screen)).performItemClick(0);
        await("refused", () -> logged("Transaction failed"));
        assertEquals(new BigDecimal("10.00"), serverBalance());

        backend.setStorePublicKey(MarketBillingService.publicKeyBase64());
        // Once the key is known, a resent IN_APP_NOTIFY confirms the held purchase, and the
        // balance becomes 15.00.
        app.sendBroadcast(lastBroadcast("com.android.vending.billing.IN_APP_NOTIFY"));
        await("home balance", () -> "$15.00".equals(text(main, R.id.balance_view).getText().toString()));
        assertEquals(new BigDecimal("15.00"), serverBalance());
    }

    @Test
    public void purchaseNotAllowedByServerShowsErrorInsteadOfProducts() {
        launchLoggedIn("alice", "alice123");
        // Purchases are disallowed after login but before the store opens, so the store's own
        // check sees it.
        backend.account("alice").purchaseAllowed = false;
        StoreProductsActivity screen = openStore();
        TextView message = text(screen, R.id.is_purchase_not_allowed_message);
        await("error", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.msg_remote_error), message.getText().toString());
        // The error replaces the product list, which stays hidden.
        assertEquals(View.GONE, screen.getListView().getVisibility());
        assertTrue(dialogGone());
    }

    @Test
    public void unreachableBillingServiceShowsBillingUnsupported() {
        launchLoggedIn("alice", "alice123");
        // Binding to the billing service action now fails, which the store reports as billing
        // being unsupported.
        shadowOf(app).declareActionUnbindable(MarketBillingService.BIND_ACTION);
        StoreProductsActivity screen = openStore();
        TextView message = text(screen, R.id.is_purchase_not_allowed_message);
        await("message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.msg_billing_unsupported), message.getText().toString());
        assertTrue(dialogGone());
    }
}
