/*
 * Places outgoing SIP calls from the dialer against the stub SIP server and checks the call
 * screen, the notifications, the SIP messages and the billing. One test goes from typing the
 * number, through answer and hang-up, to the charged balance and the call log. Another hangs up
 * while the call still rings and expects a CANCEL with no charge. The last dials a number the
 * server refuses and checks that the next call still goes through. The far end's answer timing is
 * set on the server before dialling.
 */
package com.cynenia.phone.calls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;

import com.cynenia.phone.R;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.pjsip.CyneniaSipCallManager.State;
import com.cynenia.phone.ui.CallScreenActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.stub.sip.SipServer;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutgoingCallTest extends CallsTestBase {

    @Test
    public void callFromTheDialerIsAnsweredHungUpAndCharged() {
        // The far end answers after 2.5 s, so the ringing face and the outgoing notification can
        // be seen first.
        host.sipServer.pstnAnswerMillis = 2500;
        MainActivity main = ready();
        DialerActivity dialer = openDialer(main);
        // One 9 too many is typed; delete takes off the last digit, leaving +16465550999.
        dial(dialer, "+164655509999");
        dialer.findViewById(R.id.delete_button).performClick();
        assertEquals("+16465550999", text(dialer, R.id.number_field).getText().toString());
        // A digit typed on a keyboard is entered once.
        text(dialer, R.id.number_field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        text(dialer, R.id.number_field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
        assertEquals("+164655509999", text(dialer, R.id.number_field).getText().toString());
        // Removes the keyboard-typed 9, back to the number to dial.
        dialer.findViewById(R.id.delete_button).performClick();
        clickText(dialer, dialer.getString(R.string.call));

        CallScreenActivity screen = next(CallScreenActivity.class);
        assertEquals("+16465550999", text(screen, R.id.caller_number).getText().toString());
        awaitState(State.CallInitialized);
        // calls() stays empty until the INVITE reaches the server, so emptiness is checked before
        // get(0).
        await("ringing", () -> !host.sipServer.calls().isEmpty() && "RINGING".equals(host.sipServer.calls().get(0).state()));
        assertEquals("+16465550999", awaitNotification(R.string.ntf_outgoing_call).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(visible(screen, R.id.hangup_button) && !visible(screen, R.id.accept_button));
        awaitState(State.CallInProgress);
        await("in-call face", () -> visible(screen, R.id.call_timer) && visible(screen, R.id.incall_buttons_pane));
        assertEquals("Rate: $0.02/min", text(screen, R.id.call_rate).getText().toString());
        awaitNotification(R.string.ntf_conversation);
        String invite = host.sipServer.received("INVITE").get(0);
        // The first INVITE addresses the dialled number at the stub server's address and port, and
        // its X-PSTN header carries the account's own number followed by the dialled one.
        assertTrue(invite, invite.startsWith("INVITE sip:+16465550999@127.0.0.1:" + host.sipServer.port()));
        assertTrue(invite, invite.contains("X-PSTN: +12125550101,+16465550999"));

        screen.findViewById(R.id.hangup_button).performClick();
        awaitStandby();
        // Exactly one BYE is sent for the hang-up, and no notification is left once standby is
        // reached.
        assertEquals(1, host.sipServer.received("BYE").size());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // One started minute at 0.02, and the app learns the balance left.
        assertEquals(new BigDecimal("9.98"), backend.account("alice").balance);
        await("balance shown", () -> "$9.98".equals(text(main, R.id.balance_view).getText().toString()));
        await("screen closed", screen::isFinishing);

        // The call's record comes with the history; on an empty number the call button brings
        // the last number back.
        await("call log", () -> !CyneniaCallLog.Calls.getLastCallNumber(app).isEmpty());
        // A long press on delete clears the whole field; the call button on an empty field then
        // fills in the last number without calling, so the manager stays in standby.
        dialer.findViewById(R.id.delete_button).performLongClick();
        assertEquals("", text(dialer, R.id.number_field).getText().toString());
        clickText(dialer, dialer.getString(R.string.call));
        assertEquals("+16465550999", text(dialer, R.id.number_field).getText().toString());
        assertEquals(State.Standby, sip().getCurrentState());
    }

    @Test
    public void hangingUpWhileItRingsCancelsTheCallFreeOfCharge() {
        // Set so the far end does not answer; the test relies on the call still ringing at the
        // hang-up.
        host.sipServer.pstnAnswerMillis = -1;
        CallScreenActivity screen = call(openDialer(ready()), "+16465550999");
        await("ringing", () -> !host.sipServer.calls().isEmpty() && "RINGING".equals(host.sipServer.calls().get(0).state()));
        SipServer.Call far = host.sipServer.calls().get(0);
        awaitState(State.CallInitialized);
        screen.findViewById(R.id.hangup_button).performClick();
        awaitStandby();
        // Hanging up before an answer sends a CANCEL, and the balance stays at the full $10.00
        // because nothing was connected.
        assertEquals(1, host.sipServer.received("CANCEL").size());
        await("far end", () -> "ENDED".equals(far.state()));
        assertEquals(new BigDecimal("10.00"), backend.account("alice").balance);
    }

    @Test
    public void callTheServerTurnsDownEndsByItself() {
        DialerActivity dialer = openDialer(ready());
        // The server turns down +99912345678, so the call ends with no server-side call left and
        // the screen closes by itself.
        CallScreenActivity screen = call(dialer, "+99912345678");
        awaitStandby();
        await("screen closed", screen::isFinishing);
        assertTrue(host.sipServer.calls().isEmpty());
        // And the next call goes through.
        dialer.findViewById(R.id.delete_button).performLongClick();
        call(dialer, "+16465550999");
        awaitState(State.CallInProgress);
    }
}
