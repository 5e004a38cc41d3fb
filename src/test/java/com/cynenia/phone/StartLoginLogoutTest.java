/*
 * Robolectric tests of the sign-in cycle against the stub backend: a full login with balance
 * display and logout through the menu, a password the server rejects, and fields checked locally
 * before any request is made.
 */
package com.cynenia.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;

import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.ui.CreateAccountActivity;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartLoginLogoutTest extends AppTestBase {

    @Test
    public void startShowsLoginThenLoginShowsBalanceAndLogoutEndsSession() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        // The balance arrives after login completes, so it is awaited rather than read at once.
        await("balance", () -> text(main, R.id.balance_view).getText().toString().contains("10"));
        assertTrue(backend.hasSession("alice"));

        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // The menu has seven items; item 5 is logout, which asks for confirmation first.
        assertEquals(7, items.getCount());
        shadowOf(items).performItemClick(5);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ask_want_to_logout), shadowOf(confirm).getMessage().toString());
        // Confirming starts the logout, and the account reaches NoAccount asynchronously.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("NoAccount", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.NoAccount));
        assertFalse(backend.hasSession("alice"));
        // After logout the app starts the login screen again.
        next(LoginActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        signOn(login, "alice", "wrong");
        // A rejection by the server puts the account in AccountVerificationFailed and shows a
        // toast, while the login screen stays open.
        await("failure", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.AccountVerificationFailed));
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(login.isFinishing());
        // No session shows that the failed attempt left nothing open on the server.
        assertFalse(backend.hasSession("alice"));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        signOn(login, "", "x");
        assertEquals(app.getString(R.string.lp_err_username), text(login, R.id.username_edit).getError().toString());
        signOn(login, "alice", "");
        assertEquals(app.getString(R.string.lp_err_password), text(login, R.id.password_edit).getError().toString());
        // The state is still NoAccount, so neither invalid form started a login.
        assertTrue(Softphone.getAccountManager().isInState(CyneniaAccountManager.State.NoAccount));

        login.findViewById(R.id.create_account_button).performClick();
        // Read at once, without an await, because the click starts this screen directly.
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
