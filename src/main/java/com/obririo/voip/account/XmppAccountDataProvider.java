/*
 * Fetches the messaging configuration from the remote service. When its hash differs from the held
 * data, it builds a new MessagingConfiguration, saves it with the username, stamps the update time
 * and tells listeners of both a load and a change. An unchanged hash only reports a load and
 * writes nothing to storage. On any exception it marks the state Failed when nothing is stored, or
 * restores the stored copy, then reports the failure and schedules the next refresh.
 */
package com.obririo.voip.account;

import android.content.SharedPreferences;

import com.obririo.voip.remote.IRemoteService;
import com.obririo.voip.remote.results.MessagingConfigurationResult;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.MessagingConfiguration;
import com.obririo.voip.xmpp.XmppAccountDataProviderBase;

import org.jetbrains.annotations.NotNull;

public abstract class XmppAccountDataProvider extends XmppAccountDataProviderBase
{
    private IRemoteService mServer;
    public XmppAccountDataProvider(IRemoteService server,
                                   SharedPreferences storage)
    {
        super(storage);
        mServer = server;
    }


    @Override
    protected boolean loadFromServerNoThrow(@NotNull
                                            String username)
    {
        boolean success = false;

        try
        {
            MessagingConfigurationResult result = mServer.getMessagingConfiguration();
            if (isDataChanged(result))
            {
                mData = new MessagingConfiguration(
                        result.getType(),
                        result.getFiretalkID(),
                        result.getUserName(),
                        result.getPassword(),
                        result.getXmppAuthMethods(),
                        result.getXmppIMServer(),
                        Integer.valueOf(result.getXmppIMPort()),
                        result.getXmppAuthDomain(),
                        result.getXmppServerDomain(),
                        result.getXmppUserDomain(),
                        Boolean.valueOf(result.getXmppFirewallAutoDetect()),
                        Boolean.valueOf(result.getXmppUseCompression()),
                        result.getHash()
                );

                saveToLocalStorage(username);
                setPrefLatestUpdateTimestamp(System.currentTimeMillis());

                notifyDataLoaded(mData);
                notifyDataChanged(mData);
            }
            else
            {
                notifyDataLoaded(mData);
            }
            // Reached after either branch, so every successful fetch ends Initialized and
            // schedules the next refresh.
            changeState(State.Initialized);
            allocateRefreshDataTask();
            success = true;
        }
        catch (Exception e)
        {
            PtLog.wtf(TAG,
                      e);

            if (!hasStoredData())
            {
                changeState(State.Failed);
            }
            else // Data configuration could not be loaded now, but original data is ok, so restore it
            {
                // This uses the throwing variant, so an exception from it is caught here and the
                // failure notice and the reschedule still run.
                try
                {
                    loadFromLocalStorage();
                }
                catch (Exception ex)
                {
                    PtLog.wtf(TAG,
                              ex);
                }
            }
            notifyDataChangeFailed(e);
            allocateRefreshDataTask();
        }
        // False after any exception, even when the stored copy was restored.
        return success;
    }



    /**
     * The parameter shadows the field, so this.mData is the held configuration and mData the fresh
     * result; holding no configuration yet counts as changed.
     */
    private boolean isDataChanged(MessagingConfigurationResult mData)
    {
        return this.mData == null || mData.getHash() != this.mData.getHash();
    }
}
