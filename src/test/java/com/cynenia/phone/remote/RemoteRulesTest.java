/*
 * Calls the remote services as built by the app's RoboGuice injector, with no screen between them
 * and the backend. The tests cover logging in again after the server drops a session, server error
 * codes reaching both sync and async callers, and the target_url preference redirecting calls to
 * another server.
 */
package com.cynenia.phone.remote;

import android.content.Context;

import com.cynenia.phone.AppTestBase;
import com.cynenia.stub.server.StubServer;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The backend rules the jobs rest on, through the remote services as the app's Guice wiring builds them. */
public class RemoteRulesTest extends AppTestBase {

    /**
     * launch sets up the application first, so its base injector exists.
     */
    private <T> T wired(Class<T> type) {
        launch();
        return RoboGuice.getBaseApplicationInjector(app).getInstance(type);
    }

    @Test
    public void droppedSessionIsAnsweredUnauthorizedAndTheAppLogsInAgain() throws Exception {
        ICyneniaSyncRemoteService remote = wired(ICyneniaSyncRemoteService.class);
        remote.login("alice", "alice123", "platform=Android");
        backend.dropSessions("alice");
        assertFalse(backend.hasSession("alice"));

        // The session was dropped, yet the balance of 10.0 still arrives and a new session exists,
        // so the service logged in again by itself.
        assertEquals(10.0, Double.parseDouble(remote.getBalance().getBalance()), 0);
        assertTrue(backend.hasSession("alice"));
    }

    @Test
    public void businessErrorsArriveWithTheServersCode() throws Exception {
        ICyneniaSyncRemoteService remote = wired(ICyneniaSyncRemoteService.class);
        try {
            // A wrong password raises RemoteServiceException carrying the server's code rather
            // than returning a result.
            remote.login("alice", "wrong", "platform=Android");
            fail("logged in with a wrong password");
        } catch (RemoteServiceException e) {
            assertEquals("INCORRECT_CREDENTIALS", e.getResultCode());
        }

        // The failure is written from the async callback and read by the polling await.
        AtomicReference<RemoteServiceException> failure = new AtomicReference<>();
        // The name bob is already held by an account on the backend, so creation is refused.
        RoboGuice.getBaseApplicationInjector(app).getInstance(ICyneniaAsyncRemoteService.class).createAccount(
                "bob", "secret", "bob@example.org", "US", "platform=Android",
                new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
                    public void onRequestCompleted(EmptyResult result) { fail("created a taken name"); }
                    public void onRemoteServiceException(RemoteServiceException e) { failure.set(e); }
                    // Only onRemoteServiceException counts; a completed result or any other
                    // throwable fails the test.
                    public void onThrowable(Throwable e) { fail(e.toString()); }
                });
        await("async failure", () -> failure.get() != null);
        assertEquals("USERNAME_TAKEN", failure.get().getResultCode());
        assertEquals("The user name bob is already taken", failure.get().getResultMessage());
    }

    @Test
    public void targetUrlSettingPointsEveryCallAtThatServer() throws Exception {
        ICyneniaSyncRemoteService remote = wired(ICyneniaSyncRemoteService.class);
        // Port 0 lets the second server take any free port; url() reports it.
        StubServer other = new StubServer().start(0);
        try {
            other.backend.account("alice").balance = new BigDecimal("3.00");
            // The preference is written after the service was built and still takes effect, so the
            // target is read when each call is made.
            app.getSharedPreferences("com.cynenia.phone.REMOTE_SERVICE", Context.MODE_PRIVATE).edit()
                    .putString("target_url", other.url()).commit();
            remote.login("alice", "alice123", "platform=Android");
            assertEquals(3.0, Double.parseDouble(remote.getBalance().getBalance()), 0);
            assertTrue(other.backend.hasSession("alice"));
            // The default backend received no login.
            assertFalse(backend.hasSession("alice"));
        } finally {
            // Stopped in finally so the second server does not outlive a failed assertion.
            other.stop();
        }
    }
}
