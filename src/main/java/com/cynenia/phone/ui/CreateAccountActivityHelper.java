/*
 * Holds in memory the phone number, its country and the generated cynenia that signup collects
 * from other screens. A null value means that step is not done yet, and onResume reads the has
 * methods to decide which screen to open next.
 */
package com.cynenia.phone.ui;

public class CreateAccountActivityHelper {

    private String mLocalPhoneNumber;
    private String mSelectedCountry;
    private String mGeneratedCynenia;

    /**
     * Number and country are set together from one returned result.
     */
    public void setLocalPhoneNumber(String number, String country) {
        mLocalPhoneNumber = number;
        mSelectedCountry = country;
    }

    public void setGeneratedCynenia(String generatedCynenia) {
        mGeneratedCynenia = generatedCynenia;
    }

    public boolean hasLocalPhoneNumber() {
        return mLocalPhoneNumber != null;
    }

    public boolean hasGeneratedCynenia() {
        return mGeneratedCynenia != null;
    }

    public String getLocalPhoneNumber() {
        return mLocalPhoneNumber;
    }

    public String getSelectedCountry() {
        return mSelectedCountry;
    }

    public String getGeneratedCynenia() {
        return mGeneratedCynenia;
    }
}
