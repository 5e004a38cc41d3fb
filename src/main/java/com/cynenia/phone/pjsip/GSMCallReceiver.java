/*
 * Listens for phone-state broadcasts, maps the EXTRA_STATE string to a TelephonyManager call-state
 * code and feeds it to a small state machine kept in static fields. The machine ignores repeated
 * states and picks a hook for each transition: ringing, answered, outgoing start, missed, incoming
 * end or outgoing end. Only the ringing hook does work here: if a SIP call is active it either
 * rejects the GSM call or puts the SIP call on hold, depending on a setting; the other hooks are
 * empty for subclasses.
 */
package com.cynenia.phone.pjsip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.CyneniaApplicationSettings;

import roboguice.RoboGuice;

public class GSMCallReceiver extends BroadcastReceiver {
    private static final String TAG = GSMCallReceiver.class.getSimpleName();

    /**
     * Static because Android may create a new receiver for each broadcast, so the previous state
     * must outlive the instance.
     */
    private static int sLastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Remembers whether the current GSM call started by ringing, so the IDLE transition can tell
     * an incoming call's end from an outgoing one's.
     */
    private static boolean sIncoming;
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // A state string matching none of the three constants is treated as IDLE.
        int stateCode = TelephonyManager.CALL_STATE_IDLE;
        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
            stateCode = TelephonyManager.CALL_STATE_IDLE;
        }
        else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
            stateCode = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
            stateCode = TelephonyManager.CALL_STATE_RINGING;
        }

        onCallStateChanged(context, stateCode);
    }

    public void onCallStateChanged( @NonNull Context context, int state ){
        // Repeated broadcasts of the same state are ignored, so each hook fires once per
        // transition.
        if( sLastState == state ){
            return;
        }
        switch( state ){
            case TelephonyManager.CALL_STATE_RINGING:
                sIncoming = true;
                onIncomingCallReceived( context );
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK straight from IDLE means an outgoing call; OFFHOOK after RINGING means
                // an incoming call was answered.
                if( sLastState != TelephonyManager.CALL_STATE_RINGING ){
                    sIncoming = false;
                    onOutgoingCallStarted();
                }
                else
                {
                    sIncoming = true;
                    onIncomingCallAnswered();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // RINGING straight to IDLE is a missed call; otherwise sIncoming decides which end
                // hook runs.
                if( sLastState == TelephonyManager.CALL_STATE_RINGING ){
                    onMissedCall();
                }
                else if( sIncoming ){
                    onIncomingCallEnded();
                }
                else{
                    onOutgoingCallEnded();
                }
                break;
            default:
                break;
        }
        // Updated after the hooks run, so hooks still see the previous state in sLastState.
        sLastState = state;
    }

    protected void onIncomingCallReceived(@NonNull Context context) {
        //pause SIP Call if it is in progress
        ISipCallManager sipService = null;
        try {
            // An exception here is taken to mean the app's SIP side is not running, and the GSM
            // call is left alone.
            sipService = Softphone.getSipCallManager();
        }catch(Exception e){
            PtLog.info(TAG, "Trying to process GSM call, while Cynenia is not running.");
            return;
        }
        SipCall call = sipService.getActiveCall();
        if (call != null) {
            CyneniaApplicationSettings settings = RoboGuice.getInjector(context.getApplicationContext()).getInstance( CyneniaApplicationSettings.class );
            // With the reject setting on, the GSM call is ended and the SIP call keeps running;
            // otherwise the SIP call is held.
            if (settings.isRejectIncomingCall()){
                rejectIncomingCall(context);
            }
            else {
            // Holds only if the call is not already on hold.
            if( !call.isOnHold()){
                sipService.holdActiveCall(true);
                }
            }
        }
    }

    /**
     * Empty hooks for subclasses to override.
     */
    protected void onIncomingCallAnswered(){

    }

    protected void onIncomingCallEnded(){

    }

    protected void onOutgoingCallStarted(){

    }

    protected void onOutgoingCallEnded() {

    }

    protected void onMissedCall() {

    }

    /**
     * Silences and ends the call through TelecomManager. Any failure is only printed, and the
     * GSM call keeps ringing.
     */
    private void rejectIncomingCall(@NonNull Context context){
        TelecomManager telephonyService = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
        try{
            telephonyService.silenceRinger();
            telephonyService.endCall();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
