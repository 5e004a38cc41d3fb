/*
 * Drives the full-screen in-call UI for the single active SIP call held by the injected call
 * manager. On resume it registers for call-manager, hold, balance and call-timer events, caches
 * caller details looked up from the contacts provider, and draws one of four faces (incoming,
 * outgoing, established, ended) chosen by the call's state and direction. Listener callbacks may
 * arrive off the UI thread, so they post their view updates through runOnUiThread. A proximity
 * handler dims the screen and covers it with a click-swallowing view, and the ended face closes
 * the screen after a short delay or sends the user to the store when credit ran out.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.oxo42.stateless4j.transitions.Transition;
import com.google.inject.Inject;
import com.obririo.voip.ui.ProximityHandler;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Timer;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.WakeLock;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.contacts.ContactUtils;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.pjsip.SipCall;
import com.cynenia.phone.pjsip.CyneniaSipCallManager;

import java.util.Set;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import roboguice.inject.InjectView;

public class CallScreenActivity
    extends BaseActivity
    implements CyneniaSipCallManager.ICallManagerStateListener, Timer.OnTickListener,
               BalanceManager.IBalanceChangeListener, ProximityHandler.Callback, Dialer.DtmfDelegate,
               CyneniaSipCallManager.HoldStateListener {

    private static final String TAG = CallScreenActivity.class.getSimpleName();

    /**
     * Column order matters: fillCallerDetails reads the cursor by index, 0 name, 1 photo id, 2
     * mime type and 4 item type; index 3 (the value) is fetched but not read.
     */
    private static final String[] CONTACT_DETAILS_PROJECTION = new String[] {
        "contacts.display_name",
        "contacts.photo_id",
        "contact_items.mimetype",
        "contact_items.value",
        "contact_items.type"
    };

    /**
     * A negative screenBrightness lets the window follow the user's normal brightness setting,
     * which unlockScreen restores.
     */
    private static final float DEFAULT_BRIGHTNESS = -1.0f;
    /**
     * Near-dark level applied while the proximity sensor reports the phone at the ear.
     */
    private static final float LOCKED_SCREEN_BRIGHTNESS = 0.01f;

    /**
     * Set on the locker view while the screen is locked so taps are consumed by it instead of
     * reaching the buttons underneath.
     */
    private static final View.OnClickListener IGNORING_CLICK_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) { }
    };

    /**
     * Milliseconds the ended-call face stays on screen before the activity finishes itself.
     */
    private static final int ON_FINISH_CLOSING_DELAY = 2000;

    /**
     * Strategy for the accept and reject buttons, so their behaviour can be swapped without
     * touching the click handlers.
     */
    private interface IButtonsHandler {
        void handleAccept();
        void handleReject();
    }

    public static void startCallScreenActivity(Context context) {
        try {
            Intent intent = new Intent(context, CallScreenActivity.class);
            // NEW_TASK is needed because the caller may pass a non-activity context, which cannot
            // start an activity without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            PtLog.error(TAG, e);
            // Start failures are logged and then rethrown unchecked, so callers see them as a
            // crash rather than silently missing the screen.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let an incoming call show over the lock screen and wake the display; they
        // are added before the content view is set.
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        mProximityHandler = new ProximityHandler(this, (SensorManager)getSystemService(SENSOR_SERVICE));

        mButtonsHandler = SIMPLE_INCOMING_CALLS_HANDLER;
        // RoboGuice fills the @InjectView fields when the content view is set, so no view field
        // may be touched above this line.
        setContentView(R.layout.cp_call_screen);

        // Hold stays disabled until updateState sees the call reach InProgress.
        mHoldButton.setEnabled(false);
        // The dialer routes key presses back to onDtmfStart, onDtmf and onDtmfStop on this
        // activity.
        new Dialer(mDialerView).setDtmfDelegate(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the release in onPause, so the wake lock is held only while the screen is in
        // the foreground.
        WakeLock.instance().acquire();

        mSipCallManager.addSipStateListener(this);

        mCallStatusView.setText(R.string.calling);
        // Hangup stays disabled until setupInitialState finishes wiring the call, so it cannot be
        // pressed before the face exists.
        mHangupButton.setEnabled(false);

        if (!mBalanceManager.isEmpty())
            mBalanceView.setText(mBalanceManager.getFormattedBalanceStr());

        final SipCall call = getCurrentCall();

        // With no active call there is nothing to show; the activity closes and no balance, timer
        // or hold listeners are attached.
        if (call == null) {
            PtLog.warn(TAG, "onResume, call is not found!");
            finish();
        }
        else {
            String localNumber = call.getLocalNumber();
            if (localNumber != null) {
                // If no cynenia's caller id equals the local number, mCyneniaInfo keeps its previous
                // value. The first match wins.
                Set<CyneniaInfo> vumbers = mAccountManager.getVumbers();
                for (CyneniaInfo cyneniaInfo : vumbers) {
                    if (cyneniaInfo.getCallerIdNumber().equals(localNumber)) {
                        mCyneniaInfo = cyneniaInfo;
                        break;
                    }
                }
            }

            mSipCallManager.addHoldStateListener(this);
            setupInitialState(call);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes every registration made in onResume and setupInitialState, so a paused screen
        // receives no call, balance, timer or hold events.
        mSipCallManager.removeSipStateListener(this);
        mBalanceManager.removeListener(this);
        mSipCallManager.getCallTimer().removeListener(this);
        mProximityHandler.disable();
        mSipCallManager.removeHoldStateListener(this);

        WakeLock.instance().release();
    }

    /**
     * Order matters: caller details are cached first because every face built by updateState reads
     * them through setupCommonFields.
     */
    private void setupInitialState(@NotNull final SipCall call) {

        fillCallerDetails(call);

        Timer timer = mSipCallManager.getCallTimer();
        // When resuming into a call already running, the timer text starts from its elapsed
        // seconds instead of zero; otherwise it shows 00:00 until the first tick.
        mTimerView.setText(timer.isRunning() ? Utils.timePeriodToString(timer.getElapsedTimeSec()) : "00:00");
        timer.addListener(this);

        mBalanceManager.addListener(this);
        updateBalanceInfo(call);

        mProximityHandler.enable();

        updateState(call);

        // Toggle states are read back from the audio manager and the call so they match reality
        // after the screen is recreated mid-call.
        mLoudSpeakerButton.setChecked(mAudioManager.isSpeakerphoneOn());
        mMuteButton.setChecked(call.isMuted());
        mHoldButton.setChecked(call.isOnHold());

        mHangupButton.setEnabled(true);
    }

    /**
     * Rate text has three cases: free calls or a zero rate show the free label, a NaN rate (not
     * known) shows nothing, and any other rate is formatted in the balance currency, e.g. 0.05
     * becomes the call_rate string around the localized amount.
     */
    private void updateBalanceInfo(SipCall call) {

        if (call.isFree() || call.getCallRate() == 0) {
            mRateView.setText(getString(R.string.free_call));
        }
        else {
            if (!Double.isNaN(call.getCallRate())) {
                mRateView.setText(String.format(getString(R.string.call_rate),
                                                Utils.getLocalizedMoneyString(call.getCallRate(), mBalanceManager.getCurrencyCode())));
            }
            else {
                mRateView.setText("");
            }
        }

        // An empty balance manager hides the credit line but keeps its space, since INVISIBLE
        // still takes layout room.
        if (mBalanceManager.isEmpty())
            mBalanceView.setVisibility(View.INVISIBLE);
        else {
            mBalanceView.setVisibility(View.VISIBLE);

            mBalanceView.setText(
                String.format(getString(R.string.call_credit),
                              Utils.getLocalizedMoneyString(mBalanceManager.getBalance(), mBalanceManager.getCurrencyCode()))
            );
        }
    }

    /**
     * Maps the call's state onto volume-key routing and one of the screen faces; called on setup
     * and on every call-manager transition.
     */
    private void updateState(@NotNull SipCall call) {
        final SipCall.State state = call.getState();

        // While an incoming call is still ringing the volume keys adjust the ringer; in every
        // other state they adjust call volume.
        if (call.getSipType() == SipCall.SipCallType.Incoming && state == SipCall.State.Initiated) {
            setVolumeControlStream(AudioManager.STREAM_RING);
        }
        else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        switch (state) {
            case Initiating:
            case Initiated:
                // Deferred calls get the same accept/reject face as incoming ones.
                if (call.getSipType() == SipCall.SipCallType.Incoming || call.getSipType() == SipCall.SipCallType.Deferred) {
                    setupIncomingCallFace();
                }
                else {
                    setupOutgoingCallFace(call);
                }

                break;

            case InProgress:
                setupEstablishedCallFace(call);
                mHoldButton.setEnabled(true);
                break;

            case Disconnecting:
                // Between hangup and the final disconnect only the hangup button changes, so it
                // cannot be pressed twice.
                mHangupButton.setEnabled(false);
                break;

            case Disconnected:
            {
                // Once the call has ended, volume keys go back to the platform's default stream
                // choice.
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                setupEndedCallFace(call);

            }
            break;
        }
    }

    @Override
    public void onDtmfStart() {
        // The microphone is muted while a DTMF tone is held, and unmuted again in onDtmfStop.
        mAudioManager.setMicrophoneMute(true);
    }

    @Override
    public void onDtmfStop() {
        mAudioManager.setMicrophoneMute(false);
    }

    @Override
    public void onDtmf(char digit) {
        mSipCallManager.sendDtmf(digit);
    }

    public void onHangupButtonClicked(View view) {
        mSipCallManager.hangupActiveCall();
        // The finished status is shown right away; the ended face follows when the call manager
        // reports the Disconnected state.
        mCallStatusView.setText(R.string.status_call_finished);
    }

    public void onAcceptButtonClicked(View view) {
        mButtonsHandler.handleAccept();
    }

    public void onRejectButtonClicked(View view) {
        mButtonsHandler.handleReject();
    }

    public void onMuteButtonClicked(View view) {
        // Reads the toggle after the click has flipped it, so the checked state is the wanted mute
        // state.
        mSipCallManager.muteActiveCall(mMuteButton.isChecked());
    }

    public void onHoldButtonClicked(View view) {
        SipCall call = mSipCallManager.getActiveCall();
        if (call == null) {
            PtLog.error(TAG, "Unexpected call manager state: active call is null");
            return;
        }
        // The request is the inverse of the call's current hold state; the toggle is then set to
        // match by onActiveCallHoldStateChanged.
        mSipCallManager.holdActiveCall(!call.isOnHold());
    }

    public void onCallState(int callState) {}

    public void onLoudspeakerButtonClicked(View view) {
        // Flips the speakerphone from the audio manager's own state rather than the toggle's, so
        // the audio route follows what is actually on.
        mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
    }

    public void onKeypadButtonClicked(View view) {
        setupDialpad();
    }

    /**
     * Fires from the balance manager, possibly off the UI thread, so the view update is posted;
     * with no active call nothing is redrawn.
     */
    @Override
    public void onBalanceChanged() {
        final SipCall call = mSipCallManager.getActiveCall();
        if (call != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBalanceInfo(call);
                }
            });
        }
    }

    /**
     * Timer ticks are posted to the UI thread because only it may touch the views; the elapsed
     * value is passed straight to the formatter.
     */
    @Override
    public void onTimerTick(final long timeElapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDetailsOnTimer(timeElapsed);
            }
        });
    }

    private void updateDetailsOnTimer(long timeElapsed) {
        mTimerView.setText(Utils.timePeriodToString(timeElapsed));
    }
    
    /**
     * Ringing face: status lines and accept/reject shown, timer, in-call buttons and hangup
     * hidden, rate and credit kept invisible until the call is answered.
     */
    private void setupIncomingCallFace() {

        mCallStatusView.setVisibility(View.VISIBLE);
        mCallStatusView2.setVisibility(View.VISIBLE);
        mTimerView.setVisibility(View.GONE);

        mDialpadPane.setVisibility(View.GONE);
        mBalancePane.setVisibility(View.VISIBLE);
        mCallInfoPane.setVisibility(View.VISIBLE);
        mCallerPhotoView.setVisibility(View.VISIBLE);

        mIncallButtonPane.setVisibility(View.GONE);

        // Reads the call from the manager rather than taking it as an argument, so a null result
        // is handled by setupCommonFields logging and returning.
        setupCommonFields(getCurrentCall());

        mRateView.setVisibility(View.INVISIBLE);
        mBalanceView.setVisibility(View.INVISIBLE);

        mHangupButton.setVisibility(View.GONE);
        mAcceptButton.setVisibility(View.VISIBLE);
        mRejectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Dialling face: hangup only, with rate and credit shown so the user sees the cost before the
     * call connects.
     */
    private void setupOutgoingCallFace(@NotNull SipCall call) {

        mCallStatusView.setVisibility(View.VISIBLE);
        mCallStatusView2.setVisibility(View.VISIBLE);
        mTimerView.setVisibility(View.GONE);

        mDialpadPane.setVisibility(View.GONE);
        mBalancePane.setVisibility(View.VISIBLE);
        mCallInfoPane.setVisibility(View.VISIBLE);
        mCallerPhotoView.setVisibility(View.VISIBLE);

        mIncallButtonPane.setVisibility(View.GONE);

        setupCommonFields(call);

        mHangupButton.setVisibility(View.VISIBLE);
        mAcceptButton.setVisibility(View.GONE);
        mRejectButton.setVisibility(View.GONE);

        mRateView.setVisibility(View.VISIBLE);
        mBalanceView.setVisibility(mBalanceManager.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Connected face: in-call buttons shown and the status lines swapped for the timer, which
     * restarts at zero here.
     */
    private void setupEstablishedCallFace(@NotNull SipCall call) {

        mDialpadPane.setVisibility(View.GONE);
        mBalancePane.setVisibility(View.VISIBLE);
        mCallInfoPane.setVisibility(View.VISIBLE);
        mCallerPhotoView.setVisibility(View.VISIBLE);

        mIncallButtonPane.setVisibility(View.VISIBLE);

        setupCommonFields(call);

        mHangupButton.setVisibility(View.VISIBLE);
        mAcceptButton.setVisibility(View.GONE);
        mRejectButton.setVisibility(View.GONE);

        // Called after the panes are made visible because showButtons applies the keypad toggle,
        // which may hide them again in favour of the dial pad.
        showButtons(true);

        mRateView.setVisibility(View.VISIBLE);
        mBalanceView.setVisibility(mBalanceManager.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        mCallStatusView.setVisibility(View.GONE);
        mCallStatusView2.setVisibility(View.GONE);
        mTimerView.setVisibility(View.VISIBLE);
        mTimerView.setText(Utils.timePeriodToString(0));
    }

    /**
     * Ended face: caller info stays, in-call buttons and hangup are disabled, then the screen
     * either leaves for the store or closes itself.
     */
    private void setupEndedCallFace(@NotNull SipCall call) {

        setupCommonFields(call);
        showButtons(false);
        mHangupButton.setEnabled(false);

        // Out of credit, the store screen is opened and this one finishes at once, with no closing
        // delay.
        if (call.isUnsufficientCredits()) {
            StoreProductsActivity.launchStoreProductsActivity(this);
            finish();
        }
        else {
            final java.util.Timer closingTimer = new java.util.Timer();
            closingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the timer's background thread, since each
                    // ended call creates a fresh one-shot timer.
                    closingTimer.cancel();
                    // Skips the call when the activity is already closing, for example after the
                    // user left it during the delay.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }, ON_FINISH_CLOSING_DELAY);
        }
    }
    
    /**
     * Shared by every face: writes the cached caller name, typed number and photo, then the status
     * lines for the call's state; states not listed leave the status text untouched.
     */
    private void setupCommonFields(@Nullable SipCall call) {
        
        if (call == null) {
            PtLog.warn(TAG, "setupCommonFields: no active call");
            return;
        }

        mCallerNameView.setText(mCallerDisplayNameStr);

        String callerId = mCallerNumberStr;
        // The number type is put in front of the number when present, e.g. a type of Mobile and
        // 5551234 give "Mobile 5551234".
        if (Strings.hasContent(mCallerNumberTypeStr))
            callerId = mCallerNumberTypeStr + " " + callerId;
        
        mCallerNumberView.setText(callerId);

        // Only a positive photo id is loaded; fillCallerDetails leaves -1 when the contact has
        // none.
        if (mCallerPhotoId > 0) {
            Bitmap photo = ContactUtils.loadContactPhoto(this, mCallerPhotoId, null);
            mCallerPhotoView.setImageBitmap(photo);
        }

        final SipCall.State state = call.getState();

        if (state == SipCall.State.InProgress) {
            mCallStatusView.setText(R.string.status_call_in_progress);
        }
        else
        if (state == SipCall.State.Initiated) {
            mCallStatusView.setText((call.getSipType() == SipCall.SipCallType.Incoming) ? R.string.status_call_incoming : R.string.status_call_connecting);
            // Falls back to the unknown label when onResume found no cynenia whose caller id
            // matches the call's local number.
            String callingCyneniaAlias = (mCyneniaInfo != null) ? mCyneniaInfo.getAlias() : getString(R.string.unknown);
            // The second status line names the cynenia that was called, and is shown only for
            // incoming calls.
            mCallStatusView2.setText((call.getSipType() == SipCall.SipCallType.Incoming) ? callingCyneniaAlias : "");
        }
        else
        if (state == SipCall.State.Disconnected) {
            mCallStatusView.setText(R.string.status_call_finished);
            mCallStatusView2.setText("");
        }
    }

    /**
     * Proximity callback: the locker view is raised above all other views and given a listener so
     * it takes every tap while the phone is at the ear.
     */
    @Override
    public void lockScreen() {
        mLockerView.bringToFront();
        mLockerView.setOnClickListener(IGNORING_CLICK_LISTENER);
        mLockerView.setVisibility(View.VISIBLE);

        setBrightness(LOCKED_SCREEN_BRIGHTNESS);
    }

    @Override
    public void unlockScreen() {
        // Clearing the listener and hiding the view returns touch handling to the buttons beneath.
        mLockerView.setOnClickListener(null);
        mLockerView.setVisibility(View.GONE);
        setBrightness(DEFAULT_BRIGHTNESS);
    }

    /**
     * Brightness is a per-window attribute, so the parameters are read, changed and written back
     * for it to apply.
     */
    private void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    private void showButtons(boolean show) {
        mMuteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoudSpeakerButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mKeypadButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mHoldButton.setVisibility(show ? View.VISIBLE : View.GONE);
        setupDialpad();
    }

    /**
     * The keypad toggle chooses between the dial pad and the caller info: checked shows the pad
     * and hides the balance, info and photo; unchecked does the reverse.
     */
    private void setupDialpad() {
        mBalancePane.setVisibility(mKeypadButton.isChecked() ? View.GONE : View.VISIBLE);
        mCallInfoPane.setVisibility(mKeypadButton.isChecked() ? View.GONE : View.VISIBLE);
        mCallerPhotoView.setVisibility(mKeypadButton.isChecked() ? View.GONE : View.VISIBLE);
        mDialpadPane.setVisibility(mKeypadButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fields are cleared first so a call with no contact match, or no call, never shows details
     * from an earlier call.
     */
    private void fillCallerDetails(@Nullable SipCall call) {
        mCallerDisplayNameStr = null;
        mCallerNumberStr = null;
        mCallerNumberTypeStr = null;
        mCallerPhotoId = -1;

        if (call == null)
            return;

        mCallerNumberStr = call.getRemoteNumber();

        String cleanPhoneNumber = Utils.normalizePhoneNumber(mCallerNumberStr);

        Uri enumeratedContactUri = CyneniaContactsProvider.CONTACT_BY_PHONE_NUMBER_LIKE_URI;

        // Long numbers without a leading '+' are matched by their last 10 digits
        if (cleanPhoneNumber.length() > 10 && !cleanPhoneNumber.startsWith("+")) {
            int llength = cleanPhoneNumber.length();
            cleanPhoneNumber = cleanPhoneNumber.substring(llength - 10);
        }
        else {
            enumeratedContactUri = CyneniaContactsProvider.CONTACT_BY_PHONE_NUMBER_EXACT_URI;
        }

        Uri uri = Uri.withAppendedPath(enumeratedContactUri, cleanPhoneNumber);
        Cursor c = getContentResolver().query(uri, CONTACT_DETAILS_PROJECTION, null, null, null);

        try {
            // Only the first matching row is used when several contact items share the number.
            if (c.moveToFirst()) {
                mCallerDisplayNameStr = c.getString(0);
                int photoID = c.getInt(1);
                if (photoID > 0)
                    mCallerPhotoId = photoID;

                int itemMimeType = c.getInt(2);
                int itemType = c.getInt(4);

                mCallerNumberTypeStr = Const.getItemTypeStr(this, itemType, itemMimeType);
            }
            else {
                // With no match the name becomes the unknown label while the number itself stays
                // shown.
                mCallerDisplayNameStr = getResources().getString(R.string.unknown);
                mCallerNumberTypeStr = null;
            }

        } finally {
            // The cursor is closed in finally so it is released even if reading a column throws.
            c.close();
        }
    }
    
    @InjectView(R.id.balance_pane) private View mBalancePane;
    @InjectView(R.id.call_info_pane) private View mCallInfoPane;
    @InjectView(R.id.caller_photo) private ImageView mCallerPhotoView;
    @InjectView(R.id.incall_buttons_pane) private View mIncallButtonPane;

    @InjectView(R.id.cp_dialpad) private View mDialpadPane;
    @InjectView(R.id.dialer_view) private DialerView mDialerView;

    @InjectView(R.id.caller_name) private TextView mCallerNameView;
    @InjectView(R.id.caller_number) private TextView mCallerNumberView;
    @InjectView(R.id.call_status) private TextView mCallStatusView;
    @InjectView(R.id.call_status_2) private TextView mCallStatusView2;
    @InjectView(R.id.call_timer) private TextView mTimerView;
    @InjectView(R.id.call_rate) private TextView mRateView;
    @InjectView(R.id.call_balance) private TextView mBalanceView;

    @InjectView(R.id.screen_locker) private View mLockerView;

    @InjectView(R.id.accept_button) private ImageButton mAcceptButton;
    @InjectView(R.id.reject_button) private ImageButton mRejectButton;
    @InjectView(R.id.hangup_button) private ImageButton mHangupButton;

    @InjectView(R.id.mute_button) private ToggleButton mMuteButton;
    @InjectView(R.id.loudspeaker_button) private ToggleButton mLoudSpeakerButton;
    @InjectView(R.id.keypad_button) private ToggleButton mKeypadButton;
    @InjectView(R.id.hold_button) private ToggleButton mHoldButton;

    private String mCallerDisplayNameStr;
    private String mCallerNumberStr;
    private String mCallerNumberTypeStr;
    /**
     * -1 means no photo; only values above zero are ever stored here.
     */
    private int mCallerPhotoId;
    /**
     * Chosen in onCreate; the accept and reject buttons delegate to whichever handler is set here.
     */
    private IButtonsHandler mButtonsHandler;

    private ProximityHandler mProximityHandler;

    @Inject private ISipCallManager mSipCallManager;
    @Inject private BalanceManager mBalanceManager;
    @Inject private AudioManager mAudioManager;
    @Inject private CyneniaAccountManager mAccountManager;

    /**
     * Set in onResume from the first account vumber whose caller id equals the call's local
     * number; null until one matches.
     */
    @Nullable private CyneniaInfo mCyneniaInfo;
    
    /**
     * Passes accept and reject straight to the call manager's active call.
     */
    private final IButtonsHandler SIMPLE_INCOMING_CALLS_HANDLER = new IButtonsHandler() {
        @Override
        public void handleAccept() {
            mSipCallManager.acceptActiveCall();
        }

        @Override
        public void handleReject() {
            mSipCallManager.rejectActiveCall();
        }
    };

    private final IButtonsHandler DEFERRED_INCOMING_CALLS_HANDLER = new IButtonsHandler() {
        @Override
        public void handleAccept() {
        }

        @Override
        public void handleReject() {
        }
    };

    @Nullable
    private SipCall getCurrentCall() {
        return mSipCallManager.getActiveCall();
    }
    

    /**
     * Called by the call manager on each state transition; the screen closes when no active call
     * remains, otherwise it redraws for the call's new state on the UI thread.
     */
    @Override
    public void onCallManagerStateChanged(Transition<CyneniaSipCallManager.State, CyneniaSipCallManager.Trigger> stateTransition, Object... params) {
        final SipCall activeCall = mSipCallManager.getActiveCall();
        if (activeCall == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

            finish();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateState(activeCall);
                }
            });
        }
    }

    @Override
    public void onActiveCallHoldStateChanged(@NonNull SipCall activeCall) {
        // Guards against the event arriving before the views have been injected.
        if (mHoldButton != null) {
            mHoldButton.setChecked(activeCall.isOnHold());
        }
    }

}
