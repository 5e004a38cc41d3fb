/*
 * Checks SIP registration with the stub server and the settings screen's restart button for the
 * SIP service. The tests reach the service row through the home menu and the preference fragment's
 * list, then click its button. They check that the manager stops and unregisters, and that after
 * the main looper is advanced 5 s it starts and registers again. During a call, the restart also
 * ends the call with a single BYE. The helpers find the fragment in android.R.id.content and build
 * the row's view from the list adapter.
 */
package com.cynenia.phone.calls;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.cynenia.phone.R;
import com.cynenia.phone.pjsip.CyneniaSipCallManager.State;
import com.cynenia.phone.ui.AppPreferencesActivity;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.phone.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends CallsTestBase {

    @Test
    public void readyAccountRegistersAndTheRestartButtonRegistersAgain() {
        MainActivity main = ready();
        assertTrue(host.sipServer.isRegistered("alice"));
        String register = host.sipServer.received("REGISTER").get(0);
        // Registration goes to the stub server's address and port over TCP.
        assertTrue(register, register.startsWith("REGISTER sip:127.0.0.1:" + host.sipServer.port() + ";transport=tcp"));

        AppPreferencesActivity settings = openSettings(main);
        View row = row(settings, "services.sip_service");
        assertEquals(settings.getString(R.string.running), summary(settings, "services.sip_service"));

        // Counted before the restart, so a larger count afterwards proves a fresh REGISTER.
        int registers = host.sipServer.received("REGISTER").size();
        row.findViewById(R.id.button).performClick();
        await("stopped", () -> sip().getCurrentState() == State.SipNotRunning && !host.sipServer.isRegistered("alice"));
        // It starts again by itself 5 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitState(State.Standby);
        assertTrue(host.sipServer.isRegistered("alice"));
        assertTrue(host.sipServer.received("REGISTER").size() > registers);
        assertEquals(settings.getString(R.string.running), summary(settings, "services.sip_service"));
    }

    @Test
    public void restartDuringACallEndsTheCallAndRegistersAgain() {
        MainActivity main = ready();
        CallScreenActivity screen = call(openDialer(main), "+16465550999");
        awaitState(State.CallInProgress);
        AppPreferencesActivity settings = openSettings(main);
        row(settings, "services.sip_service").findViewById(R.id.button).performClick();
        // The restart ends the call from the app's side: exactly one BYE and no call left on the
        // server.
        await("call ended", () -> host.sipServer.received("BYE").size() == 1 && host.sipServer.calls().isEmpty());
        await("screen closed", screen::isFinishing);
        // The dropped call's disconnect comes late: it must not reach the manager's cleared call
        // (checked after each test).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitStandby();
        assertTrue(host.sipServer.isRegistered("alice"));
    }

    /** Settings, from the home screen's menu. */
    private AppPreferencesActivity openSettings(MainActivity main) {
        // The menu key opens a dialog list, where item 2 is taken as the settings entry.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        return next(AppPreferencesActivity.class);
    }

    private static PreferenceFragment fragment(AppPreferencesActivity settings) {
        // The preference fragment placed in the activity's content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String summary(AppPreferencesActivity settings, String key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the
        // comparison instead of throwing.
        return String.valueOf(fragment(settings).findPreference(key).getSummary());
    }

    /** The settings list's row of the preference, as shown. */
    private static View row(AppPreferencesActivity settings, String key) {
        ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
        Preference preference = fragment(settings).findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            // Matched by identity with the fragment's Preference object; the adapter then builds a
            // fresh view for that position, whose button is clicked directly.
            if (list.getItemAtPosition(i) == preference) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // A key with no row in the list fails the test.
        throw new AssertionError("no row for " + key);
    }
}
