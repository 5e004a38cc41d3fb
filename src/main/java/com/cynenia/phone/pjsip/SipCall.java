/*
 * Holds one SIP call's state: a fixed identity (type, user name, contact id, local and remote
 * numbers), a mutable call id, a lifecycle state, timing, billing details and mute, hold and
 * credit flags. Outgoing calls are built with call id -1, and incoming ones with contact id -1 and
 * numbers taken from a comma-separated xPstn string, falling back to the account's caller number
 * and the number in the SIP URI. The start time is set at construction and reset on entering
 * InProgress, and the duration is computed on disconnect.
 */
package com.cynenia.phone.pjsip;

import android.util.Pair;

import com.obririo.voip.pjsip.CallDetails;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.ICall;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SipCall implements ICall {
    /**
     * Captures the text between "sip:" and an "@" followed by non-space characters; for example
     * "<sip:1234@host>" yields "1234".
     */
    private static final Pattern PATTERN_EXTRACT_CALLER_ID = Pattern.compile("sip:(.*)@\\S*");

    public enum SipCallType {
        Incoming,
        Outgoing,
        Deferred,
    }

    public enum State {
        Initiating,
        Initiated,
        InProgress,
        Disconnecting,
        Disconnected,
    }

    /**
     * Call id stays -1 until setCallId; the local number is the account's active caller number.
     */
    public static SipCall createOutgoingCall(CyneniaAccountManager accountManager, String remoteNumber, long contactId) {
        return new SipCall(-1, contactId, accountManager.getUsername(), accountManager.getActiveCallerNumber(), remoteNumber, SipCallType.Outgoing);
    }

    public static SipCall createIncomingCall(CyneniaAccountManager accountManager, int callId, String remoteUri, String xPstn) {
        // "111,222" gives local "111" and remote "222"; with fewer than two fields both numbers
        // fall back, and the remote one is null if the URI has no match. Fields after the second
        // are ignored.
        Pair<String, String> numbers = extractNumbers(xPstn);
        String localNumber;
        if (numbers != null) {
            localNumber = numbers.first;
        } else {
            localNumber = accountManager.getActiveCallerNumber();
        }

        String remoteNumber;

        if (numbers != null) {
            remoteNumber = numbers.second;
        } else {
            remoteNumber = extractNumberFromRemoteUri(remoteUri);
        }

        return new SipCall(callId, -1, accountManager.getUsername(), localNumber, remoteNumber , SipCallType.Incoming);
    }

    /**
     * Not final because outgoing calls get their id only after creation.
     */
    private int mCallId;
    private final SipCallType mSipCallType;
    private final String mUserName;
    private final long mContactId;
    private final String mLocalNumber;
    private final String mRemoteNumber;
    /**
     * Starts as Initiating and changes only through the setters.
     */
    private State mState;

    /**
     * Construction time until setInProgress resets it, so the duration measures connected time
     * once the call was in progress, else the time since creation.
     */
    private long mStartTime;
    private long mDuration;

    //call rate will be NaN - if there is no response yet
    private double mCallRate = Double.NaN;
    /**
     * NaN until setCallDetails runs, like the call rate.
     */
    private double mStartingBalance = Double.NaN;
    private String mCurrency = null;
    private boolean mIsFreeCall = false;

    private boolean mIsInsufficientCredits = false;
    private boolean mIsMuted = false;
    private boolean mIsOnHold = false;

    private SipCall(int callId, long contactId, String userName, String localNumber, String remoteNumber, SipCallType type) {
        mCallId = callId;
        mContactId = contactId;
        mSipCallType = type;
        mUserName = userName;
        mLocalNumber = localNumber;
        mRemoteNumber = remoteNumber;
        mState = State.Initiating;
        mStartTime = System.currentTimeMillis();
    }

    public void setCallId(int id) {
        mCallId = id;
    }

    public int getCallId() {
        return mCallId;
    }

    public SipCallType getSipType() {
        return mSipCallType;
    }

    public State getState() {
        return mState;
    }

    /**
     * Returns the same flag as getIsInsufficientCredits; the flag can be set but never cleared.
     */
    public boolean isUnsufficientCredits() {
        return mIsInsufficientCredits;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public long getContactId() {
        return mContactId;
    }

    @Override
    public String getLocalNumber() {
        return mLocalNumber;
    }

    @Override
    public String getRemoteNumber() {
        return mRemoteNumber;
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    public void setInitiated() {
        mState = State.Initiated;
    }

    public void setInProgress() {
        mState = State.InProgress;
        mStartTime = System.currentTimeMillis();
    }

    public void setDisconnecting() {
        mState = State.Disconnecting;
    }

    public void setDisconnected() {
        mState = State.Disconnected;
        // Example: in progress at 10000 ms and disconnected at 70000 ms gives a duration of 60000
        // ms.
        mDuration = System.currentTimeMillis() - mStartTime ;
    }

    public void setIsMuted(boolean muted) {
        mIsMuted = muted;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void setIsOnHold(boolean hold) {
        mIsOnHold = hold;
    }

    public boolean isOnHold() {
        return mIsOnHold;
    }

    /**
     * Copies rate, balance, currency and the free-call flag; before this the rate and balance read
     * NaN and the currency null.
     */
    public void setCallDetails(CallDetails callDetails) {
        mCallRate = callDetails.rate;
        mStartingBalance = callDetails.balance;
        mCurrency = callDetails.currency;
        mIsFreeCall = callDetails.isFreeCall;
    }

    public double getCallRate() {
        return mCallRate;
    }

    public double getStartingBalance() {
        return mStartingBalance;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public boolean isFree() {
        return mIsFreeCall;
    }

    public void setIsInsufficientCredits() {
        mIsInsufficientCredits = true;
    }

    public boolean getIsInsufficientCredits() {
        return mIsInsufficientCredits;
    }

    @Nullable
    private static String extractNumberFromRemoteUri(String remoteUri) {
        Matcher matcher = PATTERN_EXTRACT_CALLER_ID.matcher(remoteUri);
        // Returns null when the URI holds no "sip:...@" part.
        return matcher.find() ? matcher.group(1) : null;
    }

    @Nullable
    private static Pair<String, String> extractNumbers(@NotNull String xPstn) {
        // String.split drops trailing empty fields, so "111," yields one part and the method
        // returns null.
        String[] pstnParts = xPstn.split(",");
        return pstnParts.length < 2
                ? null
                : new Pair<>(pstnParts[0], pstnParts[1]);
    }

    @Override
    public String toString() {
        // Multi-line summary for logging, with type, id, both numbers and state.
        return String.format(
                "Sip Call [\ncallSipType: %s\ncallId     : %d\nlocal      : %s\nremote     : %s\ncallState  : %s]",
                getSipType(),
                getCallId(),
                getLocalNumber(),
                getRemoteNumber(),
                getState()
        );
    }

}
