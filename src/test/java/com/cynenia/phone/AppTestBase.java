/*
 * Base for Robolectric tests that drive the app from its launcher screen. Each test gets a fresh
 * Host built on the Robolectric application, and the tests inspect and change the backend of that
 * host's stub server. The screen helpers consume the app's queue of started activities one intent
 * at a time, so they must be called in the order in which the app starts screens.
 */
package com.cynenia.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cynenia.host.Host;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.SplashScreenActivity;
import com.cynenia.stub.server.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the user does, from its launcher activity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Host host;
    protected Backend backend;

    @Before
    public void startHost() {
        // A new Host is made for each test around that test's application, and the backend is
        // taken from that host's server.
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        backend = host.server.backend;
    }

    @After
    public void stopHost() {
        // Closed after each test, so the next test starts from a new Host.
        host.close();
    }

    protected void await(String what, BooleanSupplier condition) {
        // Gives up after 30000 ms and fails with the name of the thing it was waiting for.
        assertTrue("timed out waiting for " + what, host.waitFor(condition, 30000));
    }

    /** The next activity the app started, built and shown. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> type) {
        // Screens can be started from background work, so this waits; peeking leaves the intent in
        // the queue.
        await(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the app started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Splash, app load, then the home screen. */
    protected MainActivity launch() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return next(MainActivity.class);
    }

    /** Launches and logs in on the login screen; returns the home screen once the account is Ready. */
    protected MainActivity launchLoggedIn(String user, String password) {
        MainActivity main = launch();
        // With no saved login, the home screen goes on to start the login screen.
        LoginActivity login = next(LoginActivity.class);
        signOn(login, user, password);
        await("Ready", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.Ready));
        return main;
    }

    protected void signOn(LoginActivity login, String user, String password) {
        text(login, R.id.username_edit).setText(user);
        text(login, R.id.password_edit).setText(password);
        login.findViewById(R.id.sign_on_button).performClick();
    }

    protected static TextView text(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return (TextView) view;
    }
}
