/*
 * Base for the call tests: logs in, waits for SIP registration, and drives the dialer with touch
 * events while pumping the main looper, so press timing acts as it would for a finger. Each test
 * is also checked for exceptions that the app's callbacks threw inside the SIP library. A log
 * handler is attached before each test, and the list it fills must be empty after the test.
 * Helpers wait on SIP manager state and on the single call notification. They also report
 * phone-call changes both as TelephonyManager state and as the broadcast.
 */
package com.cynenia.phone.calls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.contacts.ContactsTestBase;
import com.cynenia.phone.pjsip.CyneniaSipCallManager;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.MainActivity;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

/** Logged in with SIP registered; the dialer's keys pressed as a finger presses them. */
abstract class CallsTestBase extends ContactsTestBase {
    /** What the app's callbacks threw into the SIP library's threads (its stand-in logs them). */
    private final List<Throwable> thrown = new CopyOnWriteArrayList<>();
    /**
     * Keeps only records that carry an exception and whose message starts with "callback". All
     * other log output is ignored.
     */
    private final Handler callbackErrors = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getThrown() != null && record.getMessage().startsWith("callback")) {
                thrown.add(record.getThrown());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Indexed by digit value, so DIGITS['7' - '0'] is R.id.seven.
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    @Before
    public void watchCallbacks() {
        // Added for each test and removed after it, so handlers never pile up on the shared logger
        // across tests.
        Logger.getLogger("pjsipjni").addHandler(callbackErrors);
    }

    @After
    public void noCallbackThrew() {
        Logger.getLogger("pjsipjni").removeHandler(callbackErrors);
        // The handler is removed before the assertion, so a failing check still detaches it.
        assertEquals("thrown into the SIP library: " + thrown, 0, thrown.size());
    }

    protected static CyneniaSipCallManager sip() {
        return (CyneniaSipCallManager) Softphone.getSipCallManager();
    }

    protected void awaitState(CyneniaSipCallManager.State state) {
        await("SIP " + state, () -> sip().getCurrentState() == state);
    }

    /** Back to Standby with the call cleared (and its notification gone). */
    protected void awaitStandby() {
        // Standby alone is not enough; the active call must also be cleared.
        await("SIP Standby without a call", () -> sip().getCurrentState() == CyneniaSipCallManager.State.Standby && sip().getActiveCall() == null);
    }

    /** The call notification, once it has this title. */
    protected Notification awaitNotification(int title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted and its title must match. With two posted, the
        // wait keeps going.
        await(app.getString(title), () -> shadowOf(manager).getAllNotifications().size() == 1
                && app.getString(title).equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** alice on the home screen, her SIP account registered. */
    protected MainActivity ready() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        awaitState(CyneniaSipCallManager.State.Standby);
        return main;
    }

    protected DialerActivity openDialer(MainActivity main) {
        main.findViewById(R.id.keypad_button).performClick();
        return next(DialerActivity.class);
    }

    /** Presses the keys; '+' is a long press on 0. */
    protected static void dial(android.app.Activity screen, String keys) {
        for (char c : keys.toCharArray()) {
            // '+' is a long press on zero, '*' and '#' have their own keys, and any other
            // character indexes DIGITS. A space gives ' ' - '0' = -16, which throws.
            int id = c == '+' ? R.id.zero : c == '*' ? R.id.star : c == '#' ? R.id.pound : DIGITS[c - '0'];
            press(screen.findViewById(id), c == '+');
        }
    }

    protected static void press(View key, boolean longPress) {
        // Down and up share the down time t. Between them the looper idles for 50 ms, or for the
        // long-press timeout plus 50, so a long press fires before the finger lifts.
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 50 : 50));
        key.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Dials the number on the dialer and presses call: the call screen. */
    protected CallScreenActivity call(DialerActivity dialer, String number) {
        dial(dialer, number);
        // The call button is found by its label text.
        clickText(dialer, dialer.getString(R.string.call));
        return next(CallScreenActivity.class);
    }

    /** The phone's own (GSM) call goes to this state, told as Android tells it: call state listeners and the PHONE_STATE broadcast. */
    protected void phoneState(int state, String extraState) {
        // Sets the shadow call state first, then sends the broadcast, then idles the main looper
        // so both are delivered before this returns.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "+16465550777");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+16465550777"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean visible(android.app.Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }
}
