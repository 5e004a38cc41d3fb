/*
 * Result of an account status request, adding a numeric status code and message to the result code
 * and message held by ApptalkResult. EMPTY_STATUS_CODE marks an absent status: the two-argument
 * constructor sets it, and parseStatusCodeNoThrow returns it.
 */
package com.cynenia.phone.remote.results;

import com.obririo.voip.remote.results.ApptalkResult;
import com.obririo.voip.utils.logging.PtLog;

public class AccountStatusResult extends ApptalkResult {

    /**
     * Sentinel meaning no status was given; it is needed because the int field cannot hold null.
     */
    public final static int EMPTY_STATUS_CODE = 65520;
    public final int statusCode;
    public final String statusMessage;

    private static final String TAG = AccountStatusResult.class.getSimpleName();

    public AccountStatusResult(String resultCode, String resultMessage) {
        this(EMPTY_STATUS_CODE, null, resultCode, resultMessage);
    }

    public AccountStatusResult(int statusCode,
                               String statusMessage,
                               String resultCode,
                               String resultMessage) {
        super(resultCode, resultMessage);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public static int parseStatusCodeNoThrow(String strStatusCode) {
        int statusCode = EMPTY_STATUS_CODE;
        if (strStatusCode != null) {
            // This never throws: "42" gives 42, null gives the sentinel, and "4x" gives the
            // sentinel after the exception is logged.
            try {
                statusCode = Integer.parseInt(strStatusCode);
            } catch (NumberFormatException e) {
                PtLog.error(TAG, e);
            }
        }
        return statusCode;
    }
}
