/*
 * Result of fetching recent activities: it keeps the activity list and a timestamp as unparsed
 * strings alongside the result code and message, each exposed through its own getter.
 */
package com.cynenia.phone.remote.results;

import com.obririo.voip.remote.results.ApptalkResult;

public class FetchRecentActivitiesResult extends ApptalkResult {

    private final String mList;
    private final String mTimestamp;

    public FetchRecentActivitiesResult(String theList, String theTimestamp, String resultCode, String resultMessage) {
        super(resultCode, resultMessage);
        mList = theList;
        mTimestamp = theTimestamp;
    }

    public String getRecentActivitiesList() {
        return mList;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
