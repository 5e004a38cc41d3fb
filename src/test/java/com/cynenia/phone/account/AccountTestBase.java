/*
 * Test helpers for the account screens, built on the contacts test base. They open menu items,
 * follow started screens while keeping their controllers, hand a finished child's result back to
 * its parent, and drive spinners, preference rows and keypad keys as a user would.
 */
package com.cynenia.phone.account;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.R;
import com.cynenia.phone.contacts.ContactsTestBase;
import com.cynenia.phone.ui.AddCyneniaActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens that hand a result back to the screen that started them; the main menu. */
abstract class AccountTestBase extends ContactsTestBase {

    @After
    public void leaveDebugMode() {
        // Both debug switches are turned off after every test, whatever the test set.
        CyneniaApp.setShouldShowDebugFields(false);
        CyneniaApp.setIsDebug(app, false);
    }

    protected void menu(MainActivity main, int item) {
        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
    }

    /** The next started activity, built and shown, with its controller. */
    protected <T extends Activity> ActivityController<T> nextScreen(Class<T> type) {
        // Same steps as next, but the controller is returned so the screen's lifecycle can be
        // driven later, as returnTo does.
        await(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The child has finished: the parent gets its result and comes back to the front. */
    protected void returnTo(ActivityController<? extends Activity> parent, Activity child) {
        assertTrue(child.isFinishing());
        // Pausing, receiving and then resuming follows the lifecycle a parent goes through when a
        // child it started finishes.
        parent.pause();
        // The child's own intent identifies the original request. This works because nextScreen
        // built the child from the exact intent the parent started.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.resume();
    }

    protected void select(Activity activity, int spinnerId, String value) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // Waits until the value is listed past the first entry and the spinner is enabled, because
        // the list is filled later.
        await(value + " offered", () -> position(spinner, value) > 0 && spinner.isEnabled());
        layOut(spinner); // as the screen lays out the changed list before the user picks
        spinner.setSelection(position(spinner, value));
        // A layout pass after setSelection lets the AdapterView report the new selection to its
        // listener.
        layOut(spinner);
        // The condition never holds, so this only waits out 50 ms for work the selection starts.
        host.waitFor(() -> false, 50);
    }

    private static void layOut(View view) {
        // Unspecified measure specs, then a fixed 480 by 80 box that gives the spinner a size.
        view.measure(0, 0);
        view.layout(0, 0, 480, 80);
    }

    private static int position(AdapterView<?> view, String value) {
        for (int i = 0; i < view.getCount(); i++) {
            if (value.equals(view.getItemAtPosition(i))) {
                return i;
            }
        }
        // Absent gives -1, which the >0 test in select rejects just as it rejects the first entry.
        return -1;
    }

    /** Taps the row of the preference, as the user taps it in the settings list; returns the row. */
    protected static View tap(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the Preference object, because the list's items
            // are the preferences.
            if (list.getItemAtPosition(i) == preference) {
                View row = list.getAdapter().getView(i, null, list);
                shadowOf(list).performItemClick(i);
                return row;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps keys on the dialer's keypad. */
    protected static void dial(DialerActivity dialer, String keys) {
        String order = "0123456789*#";
        int[] ids = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
                R.id.nine, R.id.star, R.id.pound};
        for (char key : keys.toCharArray()) {
            // The key's index in order picks its id: "#" is index 11, R.id.pound. Any other
            // character gives index -1 and fails.
            View button = dialer.findViewById(ids[order.indexOf(key)]);
            // A full press as touch events, down then up.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    /** State, area code and number on the add-number screen, then the add button. */
    protected void pickNumber(AddCyneniaActivity add, String state, String areaCode, String number) {
        select(add, R.id.states_spinner, state);
        select(add, R.id.area_codes_spinner, areaCode);
        select(add, R.id.vumbers_spinner, number);
        await("add enabled", () -> add.findViewById(R.id.add_cynenia_button).isEnabled());
        add.findViewById(R.id.add_cynenia_button).performClick();
    }
}
