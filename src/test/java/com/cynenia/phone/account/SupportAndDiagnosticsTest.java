/*
 * Covers the support and diagnostics paths: the about dialog, the support mail, the reset that
 * wipes and resyncs local data, the hidden debug screen, and crash logs offered by mail after a
 * restart. Outgoing mail is checked by taking the chooser intent the app started and unwrapping
 * the send intent inside it. The debug screen is reached by keying a sequence on the dialer and
 * then pressing the button that Support shows. A crash is simulated by handing the thrown
 * exception to the default handler and then running the app's start-up again in the same process.
 */
package com.cynenia.phone.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.data.MessagingContentProvider;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.ui.AppPreferencesActivity;
import com.cynenia.phone.ui.DebugActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.ResetClientActivity;
import com.cynenia.phone.ui.SplashScreenActivity;
import com.cynenia.phone.ui.SupportActivity;
import com.cynenia.stub.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportAndDiagnosticsTest extends AccountTestBase {

    /** The send intent inside the chooser the app started. */
    private Intent sentMail() {
        // Waits for any started activity, then consumes it. The first one started must be the
        // chooser, otherwise the assertion fails.
        await("chooser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void aboutShowsVersionAndSupportMailsTheSupportAddress() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        menu(main, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", text(about.findViewById(R.id.version_text)));
        about.findViewById(R.id.ok_button).performClick();
        assertFalse(about.isShowing());

        menu(main, 4);
        SupportActivity support = next(SupportActivity.class);
        // Without the dialer sequence, the debug button is hidden on the support screen.
        assertFalse(support.findViewById(R.id.debug_button).isShown());
        clickText(support, app.getString(R.string.support_email_text));
        Intent mail = sentMail();
        // The mail goes to the support address, names the user in the subject, and its body starts
        // with the version line shown in the about dialog.
        assertEquals("support@phone-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Support request from alice", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App version: Version 1.0\n"));
    }

    @Test
    public void resetClientWipesLocalDataAndSyncsItAgain() throws Exception {
        addContact("Bob", "Brown", "+14155550101");
        // The first call's id is kept so that it can be deleted on the server later.
        long first = backend.addCall("alice", "INBOUND", "ANSWERED", "+12125550101", "+14155550101", System.currentTimeMillis() - 60000, 30).MasterId;
        backend.addCall("alice", "OUTBOUND", "ANSWERED", "+12125550101", "+14155550101", System.currentTimeMillis() - 30000, 20);
        backend.addSms("alice", "INBOUND", "+12125550101", "+14155550101", "hello");
        MainActivity main = launchLoggedIn("alice", "alice123");
        // Each sync is awaited on its own: two calls, one message and one contact matched to the
        // address-book entry added above.
        await("calls synced", () -> count(CyneniaCallLog.Calls.CONTENT_URI, null) == 2);
        await("messages synced", () -> count(MessagingContentProvider.MESSAGES_CONTENT_URI, null) == 1);
        await("contacts matched", () -> count(CyneniaContactsProvider.CONTACTS_CONTENT_URI, null) == 1);
        // Deleted on another device: a delta sync never removes it here, a reset does.
        backend.deleteHistory("alice", "VOICE", Long.toString(first));

        menu(main, 4);
        clickText(next(SupportActivity.class), app.getString(R.string.reset_client));
        ResetClientActivity reset = next(ResetClientActivity.class);
        clickText(reset, app.getString(R.string.reset_client_now));
        // One call left: the wipe ran (it comes before the resyncs), then each sync filled its data again.
        await("synced again", () -> count(CyneniaCallLog.Calls.CONTENT_URI, null) == 1
                && count(MessagingContentProvider.MESSAGES_CONTENT_URI, null) == 1
                && count(CyneniaContactsProvider.CONTACTS_CONTENT_URI, null) == 1);
        // After the reset the account is back in Ready, so the reset does not log the user out.
        assertTrue(Softphone.getAccountManager().isInState(CyneniaAccountManager.State.Ready));
    }

    /** Answers the debug screen's input dialog with this text. */
    private void answer(String input) {
        // Uses the dialog recorded last, which is the one the debug action just opened. Its custom
        // view is the text field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String awaitToast() {
        // Clears the toast record first, so the wait only sees a toast shown after this point.
        ShadowToast.reset();
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialer's debug code, then Support's debug button. */
    private DebugActivity openDebugScreen(MainActivity main) {
        main.findViewById(R.id.keypad_button).performClick();
        // Dialing this sequence is what makes Support show its debug button. The settings test
        // dials the same keys.
        dial(next(DialerActivity.class), "*27274*");
        menu(main, 4);
        clickText(next(SupportActivity.class), app.getString(R.string.debug_client));
        return next(DebugActivity.class);
    }

    @Test
    public void debugScreenAfterTheDialerCodeSendsTestPushesAndStartsSyncs() throws Exception {
        addContact("Bob", "Brown", "+14155550101");
        DebugActivity debug = openDebugScreen(launchLoggedIn("alice", "alice123"));

        clickText(debug, app.getString(R.string.debug_send_gcm_to_token));
        answer("hi");
        // With no token given, the backend refuses and the app shows the failure as a toast.
        assertEquals("Failed to send GCM notification: No device token was given", awaitToast());

        // Adds a device token to the other user's account, under the backend lock, so a push sent
        // to that user by name has a device to reach.
        synchronized (backend) {
            backend.account("bob").pushTokens.add("bob-phone");
        }
        clickText(debug, app.getString(R.string.debug_send_gcm_to_user));
        answer("bob");
        assertEquals("GCM message successfully sent", awaitToast());
        // The push is the newest outbox entry: its channel, the token, and the fixed test text.
        Backend.Outgoing push = backend.outbox.get(backend.outbox.size() - 1);
        assertEquals("push bob-phone Test message", push.channel + " " + push.to + " " + push.text);

        CyneniaContactsSync sync = RoboGuice.getInjector(app).getInstance(CyneniaContactsSync.class);
        // Waits out any sync started by login, so the listener below counts only the syncs that
        // the buttons start.
        host.waitFor(() -> !sync.isInProgress(), 15000);
        AtomicInteger completed = new AtomicInteger();
        sync.addSyncEventListener((event, params) -> {
            if (event == CyneniaContactsSync.SyncEvent.UpdateCompleted) completed.incrementAndGet();
        });
        int[] buttons = {R.string.debug_force_sync, R.string.debug_force_full_sync, R.string.debug_force_update};
        // Each button must raise the count to exactly its own number before the next is pressed.
        // For example, the third button waits for 3, so each sync completes on its own.
        for (int i = 0; i < buttons.length; i++) {
            int done = i + 1;
            clickText(debug, app.getString(buttons[i]));
            await(app.getString(buttons[i]), () -> completed.get() == done);
        }
        // After all three syncs the one contact is still there, not duplicated.
        assertEquals(1, count(CyneniaContactsProvider.CONTACTS_CONTENT_URI, null));
    }

    @Test
    public void crashInDebugModeIsStoredAndOfferedByMailOnTheNextStart() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        DebugActivity debug = openDebugScreen(main);
        menu(main, 2);
        // Debug mode is switched on through the preference while the debug screen is already open,
        // and is confirmed before the crash.
        tap(next(AppPreferencesActivity.class), "debug.is_debug_enabled");
        assertTrue(CyneniaApp.isDebug());
        crash(debug);
        // In debug mode the crash is written to this file in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "force-close-exceptions.txt").exists());

        nextStart();
        EmailUncaughtLogsActivity offer = next(EmailUncaughtLogsActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // On the next start the mail offer asks with the stored message. Confirming it sends the
        // log and finishes the offer screen.
        assertEquals(app.getString(R.string.eu_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = sentMail();
        assertTrue(offer.isFinishing());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("crash log"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("The exception was intentionally thrown from debug activity"));
    }

    @Test
    public void crashOutsideDebugModeIsNotOffered() {
        crash(openDebugScreen(launchLoggedIn("alice", "alice123")));
        nextStart();
        Intent started;
        // Drains every activity that the restart started, failing if any of them is the crash-mail
        // offer.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent().getClassName().equals(EmailUncaughtLogsActivity.class.getName()));
        }
    }

    /** The crash button throws on the main thread; the runtime hands it to the default handler. */
    private static void crash(DebugActivity debug) {
        // clickText must throw. If it returns normally, the crash button did nothing and the test
        // fails.
        try {
            clickText(debug, debug.getString(R.string.debug_crash));
            throw new AssertionError("no crash");
        } catch (RuntimeException e) {
            // The caught exception goes to the JVM's current default handler on this thread, as an
            // uncaught one would.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    /** The process was ended by the crash: the system creates the app again and opens the launcher. */
    private void nextStart() {
        // Empties the started-activity queue, so only what the fresh start launches is checked
        // afterwards.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the ended process had started is gone with it
        }
        // Runs the application's onCreate again to rebuild its start-up state in this process.
        app.onCreate();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(MainActivity.class);
        await("logged in again", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.Ready));
    }

    private static String text(View view) {
        assertNotNull(view);
        return ((android.widget.TextView) view).getText().toString();
    }
}
