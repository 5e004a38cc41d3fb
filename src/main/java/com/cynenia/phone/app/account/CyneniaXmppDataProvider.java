package com.cynenia.phone.app.account;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.account.XmppAccountDataProvider;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.cynenia.phone.remote.CyneniaSyncRemoteService;

/**
 * XMPP counterpart of CyneniaSipDataProvider. It is persisted under its own preferences name and
 * reports its storage version to the base provider.
 */
@Singleton
public class CyneniaXmppDataProvider extends XmppAccountDataProvider
{
    private static final String PERSISTENT_STORAGE_NAME = "com.cynenia.XMPP_DATA_STORAGE";
    private static final int VERSION = 1;

    @Inject
    public CyneniaXmppDataProvider(CyneniaSyncRemoteService remoteService, SharedPreferencesHolder preferencesHolder)
    {
        super(remoteService, preferencesHolder.get(PERSISTENT_STORAGE_NAME));
    }

    @Override
    protected int getStorageVersion()
    {
        return VERSION;
    }
}
