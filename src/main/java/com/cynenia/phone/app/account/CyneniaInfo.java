package com.cynenia.phone.app.account;

import com.obririo.voip.account.SipAccountData;

import java.util.Map;

/**
 * Read-only view of one SIP line, identified by its alias.
 */
public class CyneniaInfo
{

    private static final String LINE_IS_VISIBLE = "display";
    private static final String IS_SMS_CAPABLE = "SMSCapable";

    private final SipAccountData.Line mLine;

    CyneniaInfo(SipAccountData.Line cyneniaLine)
    {
        mLine = cyneniaLine;
    }

    public String getCallerIdName()
    {
        return mLine.getCallerIdName();
    }

    public String getCallerIdNumber()
    {
        return mLine.getCallerIdNumber();
    }

    public String getAlias()
    {
        return mLine.getAlias();
    }

    /**
     * Determine if the cynenia is visible. A cynenia is told to be visible if display flag is not set or set not equal to "0".
     * @return {@code boolean} if cynenia is visible for current user.
     */
    public boolean isVisible()
    {
        String isVisibleValue = mLine.getValue(LINE_IS_VISIBLE);

        // A missing flag (null) counts as visible. Only the exact string "0" hides the line.
        return !"0".equals(isVisibleValue);
    }

    /**
     * Determine if the cynenia is SMS capable.
     *
     * @return {@code boolean} if cynenia is SMS capable for current user.
     */
    public boolean isSmsCapable()
    {
        // Only the exact lowercase string "true" marks the line as SMS capable. A missing value
        // means not capable.
        return "true".equals(mLine.getValue(IS_SMS_CAPABLE));
    }

    public Map<String, String> getValues()
    {
        return mLine.getValues();
    }

    @Override public int hashCode()
    {
        // A null alias makes this throw NullPointerException.
        return getAlias().hashCode();
    }
}
