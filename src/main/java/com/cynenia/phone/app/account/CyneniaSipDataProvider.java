package com.cynenia.phone.app.account;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.account.SipAccountDataProvider;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.remote.CyneniaSyncRemoteService;

import java.util.Map;

/**
 * Supplies CyneniaSipAccountData, persisted under its own preferences name.
 */
@Singleton
public class CyneniaSipDataProvider extends SipAccountDataProvider<CyneniaSipAccountData>
{
    private static final String PERSISTENT_STORAGE_NAME = "com.cynenia.SIP_DATA_STORAGE";
    private static final int VERSION = 1;

    /**
     * Guice injects fields after the constructor, so mSettings is still null while super(...)
     * runs. Every CyneniaSipAccountData built by createInstance receives this reference.
     */
    @Inject private CyneniaApplicationSettings mSettings;

    @Inject
    CyneniaSipDataProvider(CyneniaSyncRemoteService remoteService, SharedPreferencesHolder preferencesHolder)
    {
        super(remoteService, preferencesHolder.get(PERSISTENT_STORAGE_NAME));
    }

    @Override
    protected int getStorageVersion()
    {
        return VERSION;
    }

    @Override
    protected CyneniaSipAccountData createInstance(Map<String, String> aValues, Map<String, Map<String, String>> aLines, long aTimestamp)
    {
        return new CyneniaSipAccountData(aValues, aLines, aTimestamp, mSettings);
    }

}
