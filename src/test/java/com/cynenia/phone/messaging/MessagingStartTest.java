/*
 * Checks what happens on sign-on when messaging starts. It records every XMPP state change,
 * expecting VerifyingConfig, Connecting and Disconnected, and checks that the stored messaging
 * configuration matches the backend account. It then checks that logging out stops the next
 * connection attempt.
 */
package com.cynenia.phone.messaging;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;
import com.obririo.voip.xmpp.IXmpp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagingStartTest extends MessagingTestBase {

    @Test
    public void readyAccountLoadsItsConfigurationTheConnectFailsAtTheLicenceAndLogoutStopsRetries() throws Exception {
        MainActivity main = launch();
        LoginActivity login = next(LoginActivity.class);
        List<IXmpp.State> states = new CopyOnWriteArrayList<>();
        // The listener is added before sign-on so the first transition is recorded. The list is
        // copy-on-write because listener callbacks and the await polling can run on different
        // threads.
        Softphone.getXmpp().addXmppStateListener(t -> states.add(t.getDestination()));
        signOn(login, "alice", "alice123");
        await("connect failed", () -> states.size() >= 3);
        // Moment of the failure; the 22 s window below is measured from it.
        long failedAt = System.currentTimeMillis();
        assertEquals(Arrays.asList(IXmpp.State.VerifyingConfig, IXmpp.State.Connecting, IXmpp.State.Disconnected), states);
        SharedPreferences config = messagingConfig();
        assertEquals("alice", config.getString("MessagingUserName", null));
        assertEquals(backend.account("alice").xmppPassword(), config.getString("MessagingPassword", null));
        assertEquals("127.0.0.1", config.getString("XmppImServer", null));

        // No tight retry loop: the next attempt is due 20 s later. Logout cancels it.
        host.waitFor(() -> states.size() > 3, 3000);
        // No fourth state appeared within 3 s, so there was no immediate retry.
        assertEquals(3, states.size());
        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        // The menu key opens the options dialog. The entry at position 5 is clicked and confirmed,
        // after which the account manager must reach NoAccount.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("NoAccount", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.NoAccount));
        // Waits until 22 s after the failure, which is the 20 s retry delay plus 2 s margin. For
        // example, if 5 s have already passed, it waits 17 s.
        host.waitFor(() -> states.size() > 3, 22000 - (System.currentTimeMillis() - failedAt));
        assertEquals(3, states.size());
        assertEquals(IXmpp.State.Disconnected, Softphone.getXmpp().getCurrentState());
    }
}
