/*
 * An exception that carries a string result code next to either a message or a cause. Callers
 * branch on getResultCode, as in RemoteServiceConst.isIncorrectCredentialsException.
 */
package com.obririo.voip.remote;

import com.obririo.voip.CommonException;

public class RemoteServiceException extends CommonException {

    private String resultCode;

    public RemoteServiceException(String resultCode, String resultMessage) {
        super(resultMessage);
        this.resultCode = resultCode;
    }

    public RemoteServiceException(String resultCode, Throwable throwable) {
        super(throwable);
        this.resultCode = resultCode;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return super.getMessage();
    }
}
