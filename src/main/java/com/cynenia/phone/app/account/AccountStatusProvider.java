/*
 * Turns a numeric account status from the remote sync service into an AccountStatus, keeps the
 * last value, and tells registered listeners when it changes. loadStatusFromServer does the work:
 * it needs a username, calls the service, compares and stores the result under a lock, records the
 * request time, then schedules the next refresh on the main-thread Handler. The scheduled Runnable
 * moves to a new thread and calls loadStatusFromServer again, so refreshes keep chaining about
 * once a day, or once a minute after failures.
 */
package com.cynenia.phone.app.account;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;
import com.cynenia.phone.remote.results.AccountStatusResult;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class AccountStatusProvider
{
    private final static String TAG = AccountStatusProvider.class.getSimpleName();

    public final static int EMPTY_ACCOUNT_STATUS_CODE = 0xFFF0;

    public final static int ACTIVE = 1;
    public final static int AWAITING_PUBLIC_NUMBER_ALLOCATION_CODE = 24;
    public final static int AWAITING_APP_STORE_SUBSCRIPTION = 25;
    public final static int FAILED_APP_STORE_SUBSCRIPTION = 26;

    public enum AccountStatus
    {
        NotAStatus,

        AwaitingPublicNumberAllocation,
        AwaitingAppStoreSubscription,
        FailedAppStoreSubscription,
        Active
    }

    /**
     * One minute in milliseconds (60,000), and also the shortest delay allowed before a refresh.
     */
    private static final long GUARD_PERIOD = 1000 * 60;
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms, one day between successful refreshes.
     */
    private static final long REQUEST_GET_LINES_PERIOD = 24 * 60 * GUARD_PERIOD;

    public interface IAccountStatusChangeListener
    {
        void onAccountStatusChanged(AccountStatus newStatus, AccountStatus oldStatus);
    }

    private final Set<IAccountStatusChangeListener> mStatusChangeListeners = new HashSet<>();
    /**
     * Bound to the main looper, so scheduled refreshes start on the UI thread, and mStatusUpdater
     * moves the work off it.
     */
    private final Handler mStatusHandler = new Handler(Looper.getMainLooper());

    @Inject private ICyneniaSyncRemoteService mRemoteService;

    private String mUsername;
    private volatile long mLastServerRequestTimestamp;
    /**
     * Null until the first successful load, so getAccountStatus returns null before then and the
     * first change reports null as the old status.
     */
    private volatile AccountStatus mAccountStatus;

    /**
     * Codes other than the four listed, EMPTY_ACCOUNT_STATUS_CODE included, yield NotAStatus
     * rather than an error.
     */
    public static AccountStatus getAccountStatusByCode(int statusCode)
    {
        switch (statusCode)
        {
            case ACTIVE: return AccountStatus.Active;
            case AWAITING_PUBLIC_NUMBER_ALLOCATION_CODE: return AccountStatus.AwaitingPublicNumberAllocation;
            case AWAITING_APP_STORE_SUBSCRIPTION: return AccountStatus.AwaitingAppStoreSubscription;
            case FAILED_APP_STORE_SUBSCRIPTION: return AccountStatus.FailedAppStoreSubscription;

            default: return AccountStatus.NotAStatus;
        }
    }

    public void addStatusListener(IAccountStatusChangeListener listener)
    {
        synchronized (mStatusChangeListeners)
        {
            mStatusChangeListeners.add(listener);
        }
    }

    public void removeStatusListener(IAccountStatusChangeListener listener)
    {
        synchronized (mStatusChangeListeners)
        {
            mStatusChangeListeners.remove(listener);
        }
    }

    /**
     * Callbacks run on the caller's thread while the listener set is locked, so a listener must
     * not add or remove listeners from inside its callback, because the HashSet is being iterated.
     */
    public void notifyStatusChanged(AccountStatus newStatus, AccountStatus oldStatus)
    {
        synchronized (mStatusChangeListeners)
        {
            for (IAccountStatusChangeListener listener: mStatusChangeListeners)
                listener.onAccountStatusChanged(newStatus, oldStatus);
        }
    }

    public void setUsername(@NotNull String username)
    {
        this.mUsername = username;
    }

    public AccountStatus getAccountStatus()
    {
        return mAccountStatus;
    }

    /**
     * setUsername must be called first. A RemoteServiceException leaves the timestamp unchanged;
     * only a failed periodic refresh schedules the next one.
     */
    public AccountStatus loadStatusFromServer() throws RemoteServiceException
    {
        if (mUsername == null)
            throw new NullPointerException("Username is not specified");

        AccountStatusResult statusResult = mRemoteService.getAccountStatus(mUsername);
        AccountStatus newStatus = getAccountStatusByCode(statusResult.statusCode);

        synchronized (this)
        {
            // Listeners are notified before mAccountStatus is updated, so during the callback
            // getAccountStatus still returns the old value.
            if (newStatus != mAccountStatus)
            {
                notifyStatusChanged(newStatus, mAccountStatus);
                mAccountStatus = newStatus;
            }

            // Set on every successful call, even when the status is unchanged, which pushes the
            // next refresh a full day out.
            mLastServerRequestTimestamp = System.currentTimeMillis();
        }
        allocateRefreshDataTask();

        return mAccountStatus;
    }

    private void allocateRefreshDataTask()
    {
        // Delay is one day minus the time since the last success. Right after a success it is
        // about 86,400,000 ms. After a failure 30 s before the day is up it is 30,000 ms, raised
        // to 60,000. If no load has ever succeeded the timestamp is 0, so the result is negative
        // and the delay is also 60,000.
        long timeSpan = REQUEST_GET_LINES_PERIOD - getLatestSipUpdateTimeSpan();
        if (timeSpan < GUARD_PERIOD)
            timeSpan = GUARD_PERIOD;

        // Removing any pending run first keeps at most one refresh queued, whether the call came
        // from a client or from the periodic task.
        mStatusHandler.removeCallbacks(mStatusUpdater);
        mStatusHandler.postDelayed(mStatusUpdater, timeSpan);
    }

    private final Runnable mStatusUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The Handler runs on the main thread, so the remote call is moved to a worker thread.
            // Exceptions are logged and another refresh is scheduled.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        loadStatusFromServer();
                    }
                    catch (Exception ex)
                    {
                        PtLog.warn(TAG, ex);
                        allocateRefreshDataTask();
                    }
                }
            }).start();
        }
    };

    private long getLatestSipUpdateTimeSpan()
    {
        return (System.currentTimeMillis() - mLastServerRequestTimestamp);
    }
}
