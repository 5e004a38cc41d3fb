/*
 * Defines the SIP call manager: starting, stopping, restarting and resetting the pjsip stack,
 * exposing a call timer and a single active call that may be null, registering state and hold
 * listeners, and controlling calls (start, accept, reject, hang up, DTMF, mute, hold).
 */
package com.cynenia.phone.pjsip;

import android.support.annotation.NonNull;

import com.obririo.voip.Initializable;
import com.obririo.voip.utils.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ISipCallManager extends Initializable {
    @NotNull Timer getCallTimer();

    /**
     * Checked exception startOutgoingCall throws when a new outgoing call is refused, carrying a
     * message.
     */
    class StartCallRejectedException extends Exception {
        public StartCallRejectedException(String str) {
            super(str);
        }
    }

    /**
     * Null when there is no active call; callers must check before use.
     */
    @Nullable SipCall getActiveCall();

    void addSipStateListener(CyneniaSipCallManager.ICallManagerStateListener listener);

    void removeSipStateListener(CyneniaSipCallManager.ICallManagerStateListener listener);

    void addHoldStateListener(@NonNull CyneniaSipCallManager.HoldStateListener listener);
    void removeHoldStateListener(@NonNull CyneniaSipCallManager.HoldStateListener listener);

    void startPjsip();
    void stopPjsip();
    void reset();

    boolean canStartNewCall();

    boolean canProceedActiveCall();

    void startOutgoingCall(@NotNull String number, @NotNull String friendlyName, long longId) throws StartCallRejectedException;

    void acceptActiveCall();

    void rejectActiveCall();

    void hangupActiveCall();

    void restartPjsip();

    void sendDtmf(char digit);

    boolean muteActiveCall(boolean isMuted);

    boolean holdActiveCall(boolean isHeld);
}
