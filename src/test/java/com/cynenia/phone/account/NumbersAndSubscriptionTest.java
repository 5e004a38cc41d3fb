/*
 * Robolectric tests of the account's phone numbers and subscription against the stub backend. They
 * cover adding a number through the add screen and choosing the active one on the dialer, and how
 * refetched lines replace the stored list. They also cover a number taken by someone else between
 * choice and request, an account with no number held on the add screen, and restricted mode lifted
 * only when the backend reports a subscription. Account state is read through Softphone's account
 * manager, and backend data is changed inside synchronized blocks on the backend.
 */
package com.cynenia.phone.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.app.account.CyneniaSipDataProvider;
import com.cynenia.phone.ui.AddCyneniaActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.SplashScreenActivity;
import com.cynenia.phone.ui.SubscriptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NumbersAndSubscriptionTest extends AccountTestBase {

    private static CyneniaAccountManager account() {
        return Softphone.getAccountManager();
    }

    @Test
    public void addedNumberComesBackInLinesAndBecomesSelectable() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        // Menu item 1 opens the add-number screen.
        menu(main, 1);
        AddCyneniaActivity add = nextScreen(AddCyneniaActivity.class).get();
        pickNumber(add, "CA", "415", "+14155550102");
        await("allocated", add::isFinishing);
        // The backend records alice as the owner, showing the request reached the server.
        assertEquals("alice", backend.owner("+14155550102").username);
        await("new line", () -> aliases().contains("+14155550102"));
        // The newly added number becomes the active line.
        assertEquals("+14155550102", account().getActiveCyneniaAlias());

        main.findViewById(R.id.keypad_button).performClick();
        DialerActivity dialer = next(DialerActivity.class);
        // Tapping the active line opens a choice that lists the lines in getVumbers order, so the
        // alias index picks the matching row.
        dialer.findViewById(R.id.active_cynenia).performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = select.getListView();
        assertEquals(aliases().size(), list.getCount());
        int first = aliases().indexOf("+12125550101");
        shadowOf(list).performItemClick(first);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("chosen", () -> "+12125550101".equals(account().getActiveCyneniaAlias()));
        assertEquals("+12125550101", text(dialer, R.id.active_cynenia).getText().toString());
    }

    @Test
    public void linesFetchedAgainReplaceTheStoredOnes() {
        // Allocated before login, so the first fetch already returns two lines.
        backend.allocate("alice", "+14155550102");
        launchLoggedIn("alice", "alice123");
        await("two lines", () -> aliases().contains("+14155550102"));
        CyneniaSipDataProvider lines = RoboGuice.getInjector(app).getInstance(CyneniaSipDataProvider.class);
        // The same lines fetched again count as fresh.
        account().forceRefreshSipData();
        // An unchanged list still counts as a fresh fetch.
        assertFalse(lines.isExpired());

        // The number is given up elsewhere; later the server can't be asked, and the stored lines are used.
        synchronized (backend) {
            backend.account("alice").numbers.remove("+14155550102");
        }
        account().forceRefreshSipData();
        // The refetched list replaced the stored one instead of being merged with it.
        assertFalse(aliases().contains("+14155550102"));
        synchronized (backend) {
            backend.account("alice").password = "changed";
        }
        // The changed password and dropped sessions leave the app unable to reach its data on the
        // server.
        backend.dropSessions("alice");
        account().forceRefreshSipData();
        // The stored lines are those of the last successful fetch, without the number that was
        // given up.
        assertTrue(aliases().contains("+12125550101"));
        assertFalse(aliases().contains("+14155550102"));
    }

    @Test
    public void numberTakenMeanwhileIsRefusedWithServerMessage() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        menu(main, 1);
        AddCyneniaActivity add = nextScreen(AddCyneniaActivity.class).get();
        select(add, R.id.states_spinner, "TX");
        select(add, R.id.area_codes_spinner, "512");
        select(add, R.id.vumbers_spinner, "+15125550101");
        // Taken by bob after alice picked it but before she taps add.
        backend.allocate("bob", "+15125550101");
        add.findViewById(R.id.add_cynenia_button).performClick();
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal text is shown as it is.
        assertEquals("The number +15125550101 is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The failed request leaves the active line unchanged.
        assertEquals("+12125550101", account().getActiveCyneniaAlias());
    }

    @Test
    public void accountWithoutNumberIsRestrictedUntilOneIsAdded() {
        backend.createAccount("dave", "dave123", "dave@example.com", "US", "");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Kept as a controller, so the add screen's result can be handed back to it.
        ActivityController<MainActivity> main = nextScreen(MainActivity.class);
        signOn(next(LoginActivity.class), "dave", "dave123");
        // Signing into an account without a number leads straight to the add screen rather than to
        // Ready.
        AddCyneniaActivity add = nextScreen(AddCyneniaActivity.class).get();
        assertTrue(account().needAddVumbers());
        pickNumber(add, "NY", "646", "+16465550101");
        await("allocated", add::isFinishing);
        // The home screen gets the add screen's result before the account can reach Ready.
        returnTo(main, add);
        await("Ready", () -> account().isInState(CyneniaAccountManager.State.Ready));
        assertEquals("dave", backend.owner("+16465550101").username);
    }

    @Test
    public void subscriptionIsAskedForAndOnlyAStoreConfirmedOneEndsRestrictedMode() {
        synchronized (backend) {
            backend.account("bob").subscriptionRequired = true;
        }
        launch();
        signOn(next(LoginActivity.class), "bob", "bob123");
        await("RestrictedMode", () -> account().isRestrictedMode());
        // A short pause, so a SIP registration that was going to happen would have had time to.
        host.waitFor(() -> false, 100);
        assertTrue(account().needToSubscribe());
        // Restricted mode keeps the app off the SIP server.
        assertFalse("no calls while restricted", host.sipServer.isRegistered("bob"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.nvd_no_subscription_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SubscriptionActivity subscribe = next(SubscriptionActivity.class);

        clickText(subscribe, app.getString(R.string.spp_subscribe));
        // Without a subscription on the backend, the tap is refused and the screen stays.
        await("refusal", () -> "No active subscription was found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(account().isRestrictedMode());
        assertFalse(subscribe.isFinishing());

        synchronized (backend) {
            backend.account("bob").subscribed = true;
        }
        // With subscribed set on the backend, the same tap ends restricted mode, closes the screen
        // and registers with SIP.
        clickText(subscribe, app.getString(R.string.spp_subscribe));
        await("Ready", () -> account().isInState(CyneniaAccountManager.State.Ready));
        assertTrue(subscribe.isFinishing());
        await("SIP up", () -> host.sipServer.isRegistered("bob"));
    }

    private static List<String> aliases() {
        // The aliases in getVumbers order, matching the rows of the line choice.
        List<String> out = new ArrayList<>();
        for (CyneniaInfo info : account().getVumbers()) {
            out.add(info.getAlias());
        }
        return out;
    }
}
