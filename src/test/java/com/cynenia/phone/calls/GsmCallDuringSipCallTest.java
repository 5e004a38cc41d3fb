/*
 * Checks what an incoming phone call does to an ongoing SIP call, depending on the reject
 * preference. When it is set, the ringing call is ended through TelecomManager and the SIP call
 * goes on untouched. When it is not set, the SIP call is put on hold by a re-INVITE. A shadow
 * counts endCall calls so the test can see the rejection.
 */
package com.cynenia.phone.calls;

import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.cynenia.phone.pjsip.CyneniaSipCallManager.State;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(shadows = GsmCallDuringSipCallTest.EndCallRecorder.class)
public class GsmCallDuringSipCallTest extends CallsTestBase {

    /** Robolectric's TelecomManager, which also counts endCall (its own only answers false). */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        /**
         * Static, so it is reset at the start of the test; otherwise a count from another test
         * would carry over.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Test
    public void ringingPhoneIsRejectedWhenSetSoElseTheSipCallIsHeld() {
        EndCallRecorder.ended = 0;
        call(openDialer(ready()), "+16465550999");
        awaitState(State.CallInProgress);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gsm_call.reject_incoming", true).commit();
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // Rejecting ends the phone call once and sends nothing on the SIP side: the call is still
        // not held and there is still only one INVITE.
        assertEquals(1, EndCallRecorder.ended);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(sip().getActiveCall().isOnHold());
        assertEquals(1, host.sipServer.received("INVITE").size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gsm_call.reject_incoming", false).commit();
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        await("re-INVITE", () -> host.sipServer.received("INVITE").size() == 2);
        // The second INVITE carries sendonly, the hold offer. The endCall count stays at 1, so
        // nothing was rejected this time.
        assertTrue(host.sipServer.received("INVITE").get(1).contains("a=sendonly"));
        assertTrue(sip().getActiveCall().isOnHold());
        assertEquals(State.CallInProgress, sip().getCurrentState());
        assertEquals(1, EndCallRecorder.ended);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
    }
}
