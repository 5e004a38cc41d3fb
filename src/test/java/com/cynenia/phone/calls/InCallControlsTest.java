/*
 * Exercises each in-call control on one call to an outside number: mute, hold and resume, speaker,
 * the DTMF keypad and hang-up. Each control is checked in the SIP manager's call state and in what
 * the SIP server received: re-INVITEs for hold, INFO messages for keys and one BYE at the end.
 */
package com.cynenia.phone.calls;

import android.content.Context;
import android.media.AudioManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.cynenia.phone.R;
import com.cynenia.phone.pjsip.CyneniaSipCallManager.State;
import com.cynenia.phone.ui.CallScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InCallControlsTest extends CallsTestBase {

    @Test
    public void muteHoldSpeakerKeypadAndHangup() {
        CallScreenActivity screen = call(openDialer(ready()), "+16465550999");
        awaitState(State.CallInProgress);
        // Waits until the in-call buttons are showing and hold is enabled before pressing any
        // control.
        await("in-call face", () -> visible(screen, R.id.incall_buttons_pane) && screen.findViewById(R.id.hold_button).isEnabled());

        screen.findViewById(R.id.mute_button).performClick();
        assertTrue(sip().getActiveCall().isMuted());
        screen.findViewById(R.id.mute_button).performClick();
        assertFalse(sip().getActiveCall().isMuted());

        ToggleButton hold = (ToggleButton) screen.findViewById(R.id.hold_button);
        hold.performClick();
        assertTrue(sip().getActiveCall().isOnHold() && hold.isChecked());
        // Each hold toggle sends one re-INVITE after the INVITE that set up the call, so the count
        // goes 1, 2, 3.
        await("re-INVITE", () -> host.sipServer.received("INVITE").size() == 2);
        hold.performClick();
        assertFalse(sip().getActiveCall().isOnHold() || hold.isChecked());
        await("re-INVITE", () -> host.sipServer.received("INVITE").size() == 3);
        List<String> invites = host.sipServer.received("INVITE");
        assertTrue(invites.get(1).contains("a=sendonly"));
        // The hold offer is sendonly and the resume offer is sendrecv.
        assertTrue(invites.get(2).contains("a=sendrecv"));
        assertEquals(State.CallInProgress, sip().getCurrentState());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.loudspeaker_button).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The call screen opened again shows the speaker on.
        ActivityController<CallScreenActivity> again = Robolectric.buildActivity(CallScreenActivity.class, screen.getIntent()).setup();
        assertTrue(((CompoundButton) again.get().findViewById(R.id.loudspeaker_button)).isChecked());
        again.pause().stop().destroy();
        screen.findViewById(R.id.loudspeaker_button).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        screen.findViewById(R.id.keypad_button).performClick();
        assertTrue(visible(screen, R.id.cp_dialpad) && !visible(screen, R.id.call_info_pane));
        dial(screen, "5#");
        // The keys '5' and '#' each become one INFO, in the order pressed.
        await("DTMF by INFO", () -> host.sipServer.received("INFO").size() == 2);
        assertTrue(host.sipServer.received("INFO").get(0).contains("Signal=5"));
        assertTrue(host.sipServer.received("INFO").get(1).contains("Signal=#"));

        screen.findViewById(R.id.hangup_button).performClick();
        awaitStandby();
        // Hang-up sends exactly one BYE.
        assertEquals(1, host.sipServer.received("BYE").size());
    }
}
