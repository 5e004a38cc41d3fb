/*
 * Holds the state of one run of the number registration flow, shared by the activity and its
 * fragments: the current step, the entered number, the chosen country and the last registration
 * result. Being context-scoped, there is one instance per context.
 */
package com.cynenia.phone.ui;

import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.utils.CountryDataHolder;

import roboguice.inject.ContextSingleton;

@ContextSingleton
class GetPrivatePhoneNumberHelper {

    /**
     * A new flow starts on the number entry step.
     */
    private State mCurrentState = State.AskPhoneNumber;
    private RegisterPrivateNumberResult mRegisterPrivateNumberResult;
    private String mLastPrivateNumber;
    private CountryDataHolder.CountryData mSelectedCountry;

    public static enum State {
        AskPhoneNumber, EnterCode, NoCode
    }

    /**
     * Returns to the state of a fresh flow, so the next validation needs a new registration
     * result.
     */
    void reset() {
        mLastPrivateNumber = null;
        mRegisterPrivateNumberResult = null;
        mSelectedCountry = null;
        mCurrentState = State.AskPhoneNumber;
    }

    void setCurrentState(State currentState) {
        mCurrentState = currentState;
    }

    State getCurrentState() {
        return mCurrentState;
    }

    void setLastRegisterPrivateNumberResult(RegisterPrivateNumberResult result) {
        mRegisterPrivateNumberResult = result;
    }

    RegisterPrivateNumberResult getLastRegisterPrivateNumberResult() {
        return mRegisterPrivateNumberResult;
    }

    /**
     * Checks only for null, so any number stored by the first step counts; that step never stores
     * an empty string.
     */
    boolean hasPrivateNumber() {
        return mLastPrivateNumber != null;
    }

    void setPrivateNumber(String number) {
        mLastPrivateNumber = number;
    }

    String getPrivateNumber() {
        return mLastPrivateNumber;
    }

    void setSelectedCountry(CountryDataHolder.CountryData country) {
        mSelectedCountry = country;
    }

    CountryDataHolder.CountryData getSelectedCountry() {
        return mSelectedCountry;
    }
}
