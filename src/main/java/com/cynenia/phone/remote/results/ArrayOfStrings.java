/*
 * Result holding a list of strings next to the result code and message. The two-argument
 * constructor leaves the list null, and getStrings returns the stored reference as it was given.
 */
package com.cynenia.phone.remote.results;

import com.obririo.voip.remote.results.ApptalkResult;

import java.util.List;

public class ArrayOfStrings extends ApptalkResult {

    private final List<String> mStrings;

    public ArrayOfStrings(String resultCode, String resultMessage) {
        this(resultCode, resultMessage, null);
    }

    public ArrayOfStrings(String resultCode, String resultMessage, List<String> stringsList) {
        super(resultCode, resultMessage);
        mStrings = stringsList;
    }

    public List<String> getStrings() {
        return mStrings;
    }
}
