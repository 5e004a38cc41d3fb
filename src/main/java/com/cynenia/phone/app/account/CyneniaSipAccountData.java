/*
 * Extends the base SIP account data. The constructor sorts its lines once into one caller line and
 * a set of visible cynenia lines, and the lookups answer from those. Host selection uses either
 * the base class or the host, port and transport from the application settings, depending on a
 * settings flag.
 */
package com.cynenia.phone.app.account;

import com.obririo.voip.account.SipAccountData;
import com.obririo.voip.account.SipHost;
import com.cynenia.phone.CyneniaApplicationSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * SIP account data that separates the user's own caller line from the cynenia lines.
 */
public class CyneniaSipAccountData extends SipAccountData
{
    private final Set<CyneniaInfo> mCyneniaInfos;
    private CyneniaApplicationSettings mSettings;

    /**
     * Null when no line key equals the account username; the caller-ID getters then return null.
     */
    private Line mCallerLine;

    public CyneniaSipAccountData(Map<String, String> values, Map<String, Map<String, String>> lines, long timestamp, CyneniaApplicationSettings mSettings)
    {
        super(values, lines, timestamp);
        this.mSettings = mSettings;

        mCyneniaInfos = new HashSet<>();
        // The line keyed by the account username becomes the caller line. Every other visible line
        // becomes a cynenia, and hidden lines are dropped, so no lookup finds them.
        for (Map.Entry<String, Line> entry: getLines().entrySet())
        {
            if (entry.getKey().equals(getUsername()))
            {
                mCallerLine = entry.getValue();
            }
            else
            {
                CyneniaInfo info = new CyneniaInfo(entry.getValue());
                if (info.isVisible())
                {
                   mCyneniaInfos.add(info);
                }
            }
        }
    }

    /**
     * Returns a new set on each call, so callers may change it without touching mCyneniaInfos.
     */
    public Set<CyneniaInfo> getVumbers()
    {
        return new HashSet<>(mCyneniaInfos);
    }

    public Set<CyneniaInfo> getSmsCapableVumbers()
    {
        Set<CyneniaInfo> vumbers = new HashSet<>();

        for (CyneniaInfo vi : getVumbers())
        {
            // Only lines whose SMSCapable value is exactly "true" pass.
            if (vi.isSmsCapable()) { vumbers.add(vi); }
        }

        return vumbers;
    }

    public boolean containsCynenia(String cyneniaAlias)
    {
        return getCyneniaForAlias(cyneniaAlias) != null;
    }

    @Nullable
    public CyneniaInfo getCyneniaForAlias(String cyneniaAlias)
    {
        // A null alias returns null without searching; otherwise a visible line with an equal
        // alias is returned, and hidden lines never match.
        if (cyneniaAlias != null)
        {
            for (CyneniaInfo info : mCyneniaInfos)
            {
                if (info.getAlias().equals(cyneniaAlias))
                {
                    return info;
                }
            }
        }

        return null;
    }

    public boolean hasVumbers()
    {
        return !mCyneniaInfos.isEmpty();
    }

    @Nullable
    public Line getCallerLine()
    {
        return mCallerLine;
    }

    @Nullable
    public String getCallerIdNumber()
    {
        return mCallerLine != null ? mCallerLine.getCallerIdNumber() : null;
    }

    @Nullable
    public String getCallerIdName()
    {
        return mCallerLine != null ? mCallerLine.getCallerIdName() : null;
    }

    public String getCallerCountryIsoCode()
    {
        // Reads the iso31661 value, passing "US" as the default.
        return getString("iso31661", "US");
    }

    @Override
    public SipHost getHost()
    {
        // Checked on each call, so a settings change takes effect on the next getHost without
        // rebuilding this object.
        if(mSettings.shouldUseDefaultConnectionSettings())
        {
            return super.getHost();

        }
        else
        {
            return new SipHost(mSettings.getSipHost(), (short) mSettings.getSipPort(), mSettings.getSipTransport());
        }
    }
}
