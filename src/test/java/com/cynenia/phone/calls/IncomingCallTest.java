/*
 * Drives incoming SIP calls end to end: the stub SIP server rings the test account, and each test
 * checks the call screen, the call manager's state, the notification and the vibrator. It then
 * answers the call, rejects it, or lets the far side hang up. ring() is the shared start and
 * stores the server-side call in far, so a test can read what the caller saw, such as RINGING,
 * ANSWERED or REJECTED 603. Each test ends back in standby, including the one where a second call
 * arrives while a call is in progress.
 */
package com.cynenia.phone.calls;

import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;

import com.cynenia.phone.R;
import com.cynenia.phone.pjsip.CyneniaSipCallManager.State;
import com.cynenia.phone.pjsip.SipCall;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.stub.sip.SipServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncomingCallTest extends CallsTestBase {

    /**
     * Server side of the call ring() starts; its state() string tells what the caller was sent.
     */
    private SipServer.Call far;

    /** The server rings alice from a PSTN number: the call screen comes up, started off the main thread. */
    private CallScreenActivity ring() throws Exception {
        ready();
        far = host.sipServer.call("alice", "+16465550123");
        // next waits for the screen the ring opens; the state and the accept button then confirm
        // it opened for an incoming call.
        CallScreenActivity screen = next(CallScreenActivity.class);
        awaitState(State.CallInitialized);
        await("incoming face", () -> visible(screen, R.id.accept_button));
        return screen;
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        CallScreenActivity screen = ring();
        await("ringing", () -> "RINGING".equals(far.state()));
        // An incoming ring offers reject and no hang-up; once the call is answered the buttons
        // swap the other way round.
        assertTrue(visible(screen, R.id.reject_button) && !visible(screen, R.id.hangup_button));
        assertEquals("+16465550123", text(screen, R.id.caller_number).getText().toString());
        await("status", () -> screen.getString(R.string.status_call_incoming).equals(text(screen, R.id.call_status).getText().toString()));
        SipCall call = sip().getActiveCall();
        assertEquals(SipCall.SipCallType.Incoming, call.getSipType());
        // The local number is the account's own number that the call reached; the caller's number
        // is checked on the screen and in the notification.
        assertEquals("+12125550101", call.getLocalNumber());
        assertEquals("+16465550123", awaitNotification(R.string.ntf_incoming_call).extras.getString(Notification.EXTRA_TEXT));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The ring vibrates, and the vibration is checked to stop both after accepting and after
        // rejecting.
        assertTrue(shadowOf(vibrator).isVibrating());

        screen.findViewById(R.id.accept_button).performClick();
        awaitState(State.CallInProgress);
        await("answered", () -> "ANSWERED".equals(far.state()));
        await("ringing stopped", () -> !shadowOf(vibrator).isVibrating());
        await("in-call face", () -> visible(screen, R.id.hangup_button) && !visible(screen, R.id.accept_button));

        // The far side ends the call, so reaching standby and a finished screen show that a remote
        // hang-up is handled.
        far.hangup();
        awaitStandby();
        await("screen closed", screen::isFinishing);
    }

    @Test
    public void rejectedCallGetsADecline() throws Exception {
        CallScreenActivity screen = ring();
        screen.findViewById(R.id.reject_button).performClick();
        awaitStandby();
        // Rejecting reaches the caller as a 603 decline.
        await("caller told", () -> "REJECTED 603".equals(far.state()));
        await("ringing stopped", () -> !shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        await("screen closed", screen::isFinishing);
    }

    @Test
    public void callWhileOnAnotherCallIsTurnedDown() throws Exception {
        CallScreenActivity screen = call(openDialer(ready()), "+16465550999");
        awaitState(State.CallInProgress);
        // A second ring arrives while the outgoing call is in progress; it is declined with 603,
        // and the first call stays current, as the state and the remote number show.
        SipServer.Call second = host.sipServer.call("alice", "+16465550123");
        await("caller told", () -> "REJECTED 603".equals(second.state()));
        assertEquals(State.CallInProgress, sip().getCurrentState());
        assertEquals("+16465550999", sip().getActiveCall().getRemoteNumber());
        screen.findViewById(R.id.hangup_button).performClick();
        awaitStandby();
    }
}
