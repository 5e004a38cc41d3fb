/*
 * Drives the message thread list with Robolectric against the backend. SMS history is put on the
 * backend or delivered as incoming messages, the user signs in, and the tests wait for the history
 * sync and messaging start-up before acting. They then check the thread list's order, text, dates
 * and unread markers, deletes that reach the server or are refused, the home badge, an SMS history
 * sync resumed after a stop, and the notification for messages from two senders.
 */
package com.cynenia.phone.messaging;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.history.CyneniaSmsHistorySync;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.MessageThreadListActivity;
import com.cynenia.phone.ui.SplashScreenActivity;
import com.cynenia.stub.server.Backend;
import com.cynenia.stub.server.HistoryRecord;
import com.obririo.voip.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationListTest extends MessagingTestBase {

    @Test
    public void threadsShowLastMessageDateAndUnreadAndDeleteGoesToServerThenDevice() throws Exception {
        // Ten days ago with the milliseconds dropped, e.g. 1234567890123 becomes 1234567890000, so
        // the row's date can be checked against getRelativeDateString of this exact value.
        long tenDaysAgo = (System.currentTimeMillis() - 10 * 86400_000L) / 1000 * 1000;
        HistoryRecord hi = backend.addSms("alice", "INBOUND", "+12125550101", "+15551230001", "Hi Alice");
        HistoryRecord seeYou = backend.addSms("alice", "OUTBOUND", "+12125550101", "+15551230002", "See you");
        // Start times are rewritten under the backend's lock; "See you" is a minute older than "Hi
        // Alice".
        synchronized (backend) {
            hi.StartTimeUTC = Backend.iso(tenDaysAgo);
            seeYou.StartTimeUTC = Backend.iso(tenDaysAgo - 60_000);
        }
        // The splash screen starts the home screen; its intent is captured and used to build home
        // through a controller.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        await("home", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toHome = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
        signOn(next(LoginActivity.class), "alice", "alice123");
        await("Ready", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.Ready));
        // Both history messages must be stored and the messaging config must hold a user name
        // before the incoming message is sent.
        await("history synced, messaging started", () -> messages().size() == 2 && messagingConfig().contains("MessagingUserName"));
        incoming("+15551230003", "+12125550101", "Are you there?", 900);

        home.get().findViewById(R.id.messages_button).performClick();
        // Home is paused as leaving it would do, and resumed at the end to read its badge.
        home.pause();
        MessageThreadListActivity screen = next(MessageThreadListActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        await("threads", () -> list.getCount() == 3);
        // Newest first: the incoming message just received, then "Hi Alice", then "See you", a
        // minute older still.
        assertEquals(Arrays.asList("+15551230003", "+15551230001", "+15551230002"), rows(list, R.id.contact_name_text));
        assertEquals(Arrays.asList("Are you there?", "Hi Alice", "See you"), rows(list, R.id.message_text));
        assertEquals(Utils.getRelativeDateString(tenDaysAgo), rows(list, R.id.date_text).get(1));
        // Rows are built fresh by the adapter. Row 0 holds the new incoming message and shows the
        // unread marker; row 1, from history, does not.
        View unreadRow = list.getAdapter().getView(0, null, list), readRow = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, unreadRow.findViewById(R.id.unread_marker).getVisibility());
        assertEquals(View.GONE, readRow.findViewById(R.id.unread_marker).getVisibility());

        // Row 2 is the "See you" thread, the one deleted below.
        laidOut(list).getChildAt(2).performLongClick();
        pick(app.getString(R.string.delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog must show the delete-thread message before it is accepted.
        assertEquals(app.getString(R.string.delete_thread_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("thread deleted", () -> list.getCount() == 2);
        assertFalse(rows(list, R.id.contact_name_text).contains("+15551230002"));
        assertFalse(messages().toString().contains("See you"));
        // Only "Hi Alice"'s record remains on the server, so the delete reached both the device
        // and the server.
        assertEquals(Arrays.asList(hi.MasterId), backend.fetchHistory("alice", "SMS", 0, 100).stream().map(r -> r.MasterId).toList());

        screen.finish();
        home.resume();
        // Back home, the badge counts the one unread message still there.
        assertEquals("1", text(home.get(), R.id.message_badge).getText().toString());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.message_badge).getVisibility());
    }

    @Test
    public void deleteTheServerRefusesKeepsTheThreadAndSaysWhy() throws Exception {
        backend.addSms("alice", "INBOUND", "+12125550101", "+15551230001", "Hi Alice");
        launchLoggedIn("alice", "alice123").findViewById(R.id.messages_button).performClick();
        MessageThreadListActivity screen = next(MessageThreadListActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        await("thread", () -> list.getCount() == 1);

        // The session ends and the password changed elsewhere: the server refuses the app.
        synchronized (backend) {
            // Changing the password under the lock and dropping the sessions makes the app's next
            // sign-on fail.
            backend.account("alice").password = "changed";
        }
        backend.dropSessions("alice");
        laidOut(list).getChildAt(0).performLongClick();
        pick(app.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // Only the prefix is compared: the error message formatted with an empty argument.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.err_failed_to_delete_message_thread, "")));
        // Nothing is removed: one thread on screen, one local message and one server record.
        assertEquals(1, list.getCount());
        assertEquals(1, messages().size());
        assertEquals(1, backend.fetchHistory("alice", "SMS", 0, 100).size());
    }

    @Test
    public void historySyncStoppedForAResetResumesWhenUnblocked() throws Exception {
        launchLoggedIn("alice", "alice123");
        CyneniaSmsHistorySync sync = RoboGuice.getBaseApplicationInjector(app).getInstance(CyneniaSmsHistorySync.class);
        List<CyneniaSmsHistorySync.SyncEvent> events = new CopyOnWriteArrayList<>();
        sync.addSyncEventListener(events::add);
        // As the reset screen stops the SMS history sync, then starts it again.
        sync.forceStop();
        await("stopped", () -> events.contains(CyneniaSmsHistorySync.SyncEvent.SyncBlocked));
        // Cleared so the next wait sees only an event fired after unblockSync.
        events.clear();
        sync.unblockSync();
        await("unblocked", () -> events.contains(CyneniaSmsHistorySync.SyncEvent.SyncUnblocked));

        backend.addSms("alice", "INBOUND", "+12125550101", "+15551230001", "After the reset");
        // The message was added after the unblock, so only this update can load it.
        sync.launchHistoryUpdate();
        await("loaded", () -> messages().size() == 1);
        // The stored message begins with its text, then the two numbers in the order given to
        // addSms, then 1.
        assertTrue(messages().get(0).startsWith("After the reset|+12125550101|+15551230001|1|"));
    }

    @Test
    public void messagesFromTwoSendersAreNotifiedNamingTheLatestSender() throws Exception {
        backend.addSms("alice", "INBOUND", "+12125550101", "+15551230001", "Hi Alice");
        launchLoggedIn("alice", "alice123");
        // The first history load starts from wiped data: the messages arrive once it is done.
        await("history synced, messaging started", () -> messages().size() == 1 && messagingConfig().contains("MessagingUserName"));
        // Two senders with one message each, so the notification covers two threads.
        incoming("+15550006666", "+12125550101", "Hello", 901);
        incoming("+15550007777", "+12125550101", "Hello again", 902);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is formatted with 2, the number of threads.
        String title = app.getString(R.string.ntf_new_messages_in_few_threads_title, 2);
        await(title, () -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));
        Notification shown = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The summary names +15550007777, the sender of the second and latest message.
        assertEquals(app.getString(R.string.ntf_new_messages_in_few_thread_summary, "+15550007777"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
