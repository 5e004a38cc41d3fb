package com.obririo.voip.xmpp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obririo.voip.utils.logging.PtLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * Base class which incorporates functionality of retrieving account information,
 * storing it in local storage. It also deal with refreshing account configuration
 * on expiration.
 */
public abstract class XmppAccountDataProviderBase {

    /**
     * Log tag shared by this class and the refresh task.
     */
    public static final String TAG = XmppAccountDataProviderBase.class.getSimpleName();

    /**
     * Shortest delay allocateRefreshDataTask ever schedules, so an already expired configuration
     * is refreshed after a minute rather than at once.
     */
    private static final long GUARD_PERIOD                  = DateUtils.MINUTE_IN_MILLIS;
    /** Get User Lines Request period */
    private static final long REQUEST_GET_LINES_PERIOD      = DateUtils.DAY_IN_MILLIS;
    /** Account configuration expires after this period */
    private static final long  ACCOUNT_EXPIRATION_PERIOD    = DateUtils.DAY_IN_MILLIS;

    /** Storage keys */
    private static final String PREF_USERNAME            = "__SYS__PREF_USERNAME";
    private static final String PREF_VERSION             = "__SYS__PREF_VERSION";
    /**
     * reset() clears the whole preferences file, so these keys go together with the configuration
     * entries.
     */
    private static final String PREF_LATEST_UPDATE_TIMESTAMP = "__SYS__PREF_TIMESTAMP";

    protected MessagingConfiguration mData;
    private final SharedPreferences mStorage;
    private State mCurrentState;
    private long	       mLatestUpdateTimestamp = 0;

    /** Guards loading of account data from storage or server */
    protected final Lock lock = new ReentrantLock();
    private final Handler mXmppHandler =  new Handler(Looper.getMainLooper());

    /**
     * Current state of Code Provider.
     */
    public enum State {
        /** Getting the information from server **/
        NotInitialized,
        /** Information is retrieved and ready to use **/
        Initialized,
        /** Something failed on retrieving credentials from server **/
        Failed,
    }

    /** Xmpp configuration change listener. Used to seamlessly refresh configuration
     * or notify that Xmpp configuration is unreachable. */
    public interface IDataChangeListener {
        /** Callback to receive data from local kv storage */
        void onXmppAccountDataLoaded(MessagingConfiguration data);
        /** Callback to notify that data was updated on remote server */
        void onXmppAccountDataChanged(MessagingConfiguration data);
        /** In case of data is unreachable. */
        void onXmppAccountUpdateFailed(Throwable ex);
    }

    /** Xmpp configuration service state change listener. Used to seamlessly change
     * state of UI atmosphere according to state of service. */
    public interface IStateChangeListener {
        /** Callback to notify that service state has changed. */
        void onStateChanged(State state);
    }

    private final Set<IDataChangeListener> mDataListeners = new HashSet<IDataChangeListener>();
    private final Set<IStateChangeListener> mStateListeners = new HashSet<IStateChangeListener>();

    /**
     * Create a new instance of a Xmpp account service.
     * @param storage - storage for temporary information.
     */
    public XmppAccountDataProviderBase(SharedPreferences storage) {
        mStorage = storage;
        /** In case of storage has old version, need to reset it. Otherwise it might be corrupted */
        if (mStorage.getInt(PREF_VERSION, -1) != getStorageVersion()) {
            // Missing version reads as -1, so storage with nothing saved is also cleared here.
            // Field initializers have already run, so the listener sets exist when reset()
            // notifies.
            reset();
        }
        mCurrentState = State.NotInitialized;
        // Read after any reset, so cleared storage yields 0 and isExpired() stays true until a
        // server load sets a new timestamp.
        mLatestUpdateTimestamp = mStorage.getLong(PREF_LATEST_UPDATE_TIMESTAMP, 0);
    }

    /** Declare an interest of getting callback when data has changed. */
    public void addDataChangeListener(IDataChangeListener listener) {
        synchronized (mDataListeners) {
            // Sets ignore duplicate registrations, and notification order is unspecified.
            mDataListeners.add(listener);
        }
    }

    /** Withdraw an interest of getting callback when data has changed. */
    public void removeDataChangeListener(IDataChangeListener listener) {
        synchronized (mDataListeners) {
            mDataListeners.remove(listener);
        }
    }

    /** Declare an interest of getting callback when state has changed. */
    public void addStateChangeListener(IStateChangeListener listener) {
        synchronized (mStateListeners) {
            mStateListeners.add(listener);
        }
    }

    /** Withdraw an interest of getting callback when state has changed. */
    public void removeStateChangeListener(IStateChangeListener listener) {
        synchronized (mStateListeners) {
            mStateListeners.remove(listener);
        }
    }

    /** Notify that data were loaded. */
    public void notifyDataLoaded(MessagingConfiguration newData) {
        synchronized (mDataListeners) {
            // Callbacks run while this set's monitor is held. A callback that adds or removes a
            // data listener changes the HashSet during this loop and gets
            // ConcurrentModificationException.
            for (IDataChangeListener listener : mDataListeners) {
                listener.onXmppAccountDataLoaded(newData);
            }
        }
    }

    /** Notify that data were changed. */
    public void notifyDataChanged(MessagingConfiguration newData) {
        synchronized (mDataListeners) {
            for (IDataChangeListener listener : mDataListeners) {
                listener.onXmppAccountDataChanged(newData);
            }
        }
    }

    /** Notify that loading data error. */
    public void notifyDataChangeFailed(Throwable ex) {
        synchronized (mDataListeners) {
            for (IDataChangeListener listener : mDataListeners) {
                listener.onXmppAccountUpdateFailed(ex);
            }
        }
    }

    /** Notify that service state have changed */
    public void notifyStateChanged(State state) {
        synchronized (mStateListeners) {
            for (IStateChangeListener listener : mStateListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    /** Get messaging configuration */
    public MessagingConfiguration getData() {
        // reset() keeps mData but sets NotInitialized, so the state check is what rejects stale
        // data. Callers should check getCurrentState() first.
        if (mData == null || mCurrentState != State.Initialized) {
            throw new RuntimeException("Sip data has not been initialized");
        }
        return mData;
    }

    /**
     * Loading account, either from local storage or from server
     * There are mechanize for keeping data up-to-date, this method make guarantee
     * that the latest values of Xmpp configuration have been received and stored
     * to local storage. This is an important part of functionality because any changes
     * of credentials data cause change on config server site, so device might not be able
     * to connect in case of using invalid credentials.
     *
     * @param username - xmpp user name
     * @return true if account data were loaded, false otherwise.
     */
    public boolean load(@NotNull String username) {
        // The lock is held across the server load, so concurrent load and forceReloadFromServer
        // calls run one at a time. It is reentrant, so implementations may take it again.
        lock.lock();
        try {
            // With no stored name the default is "", so any non-empty username differs and storage
            // is cleared.
            String oldUsername = mStorage.getString(PREF_USERNAME, "");
            if (!username.equals(oldUsername)) {
                reset();
            }
            /** Check that we have account data and it's dated and we can use it. */
            if (needReloadFromServer()) {
                return loadFromServerNoThrow(username);
            } else {
                try {
                    return loadFromLocalStorage();
                } catch (Throwable t) {
                    // Any failure reading local data wipes storage and falls back to the server
                    // result.
                    PtLog.wtf(TAG, t);
                    reset();
                    return loadFromServerNoThrow(username);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Force reload information from server.
     */
    public void forceReloadFromServer() {
        lock.lock();
        try {
            // An empty name is passed when none was ever stored.
            String currentUsername = mStorage.getString(PREF_USERNAME, "");
            loadFromServerNoThrow(currentUsername);
        } finally {
            lock.unlock();
        }
    }

    /** Get current Xmpp config state */
    public State getCurrentState() {
        return mCurrentState;
    }

    /** Reset Xmpp configuration data and state (e.g remove from Xmpp related storage) */
    public void reset() {
        mStorage.edit().clear().commit();
        changeState(State.NotInitialized);
    }

    /** Reset latest update timestamp (this will enforce update configuration
     * from server) */
    public void resetTimestamp() {
        setPrefLatestUpdateTimestamp(0);
    }

    /** Is Xmpp configuration expired. */
    public boolean isExpired() {
        // Strictly greater, so an age of exactly one day is not yet expired. A timestamp of 0 is
        // always expired.
        return getLatestConfigUpdateTimeSpan() > ACCOUNT_EXPIRATION_PERIOD;
    }

    public boolean hasStoredData() {
        // PREF_VERSION is written only by saveToLocalStorage, and it is written last.
        return mStorage.contains(PREF_VERSION);
    }

    ///
    // MECHANIZE
    // Implementers of this class should take care about all interactions
    // with original sources of data.
    ///

    /**
     * Load data from local storage.
     * This method should be called in safe context.
     * @return true once the data has been loaded
     */
    protected boolean loadFromLocalStorage() {
        // Data listeners are called before the state becomes Initialized, so getData() throws
        // inside onXmppAccountDataLoaded. They must use the argument.
        mData = MessagingConfiguration.loadFromLocalStorage(mStorage);
        notifyDataLoaded(mData);
        changeState(State.Initialized);
        // Each local load schedules the next refresh from the stored timestamp.
        allocateRefreshDataTask();
        return true;
    }

    private boolean needReloadFromServer() {
        return !hasStoredData() || isExpired();
    }

    protected abstract boolean loadFromServerNoThrow(String username);

    protected long getLatestConfigUpdateTimeSpan() {
        return System.currentTimeMillis() - mLatestUpdateTimestamp;
    }

    protected void setPrefLatestUpdateTimestamp(long timestamp) {
        mLatestUpdateTimestamp = timestamp;
        // commit() writes synchronously, so the timestamp is persisted before this returns.
        mStorage.edit().putLong(PREF_LATEST_UPDATE_TIMESTAMP, mLatestUpdateTimestamp).commit();
    }
    protected void saveToLocalStorage(@NotNull String username) {
        // Username and version are stored with apply(), which writes asynchronously.
        mData.saveToLocalStorage(mStorage);
        mStorage.edit().putString(PREF_USERNAME, username).apply();
        mStorage.edit().putInt(PREF_VERSION, getStorageVersion()).apply();
    }

    protected void changeState(@NotNull final State newState) {
        // Listeners run on the calling thread, which may be the refresh thread.
        PtLog.infof(TAG, "State %s", newState);
        mCurrentState = newState;
        notifyStateChanged(mCurrentState);
    }

    /** In case of configuration expiration request it */
    protected void allocateRefreshDataTask() {
        // Updated 23h30m ago leaves 30 minutes. Updated 25h ago gives -1h, which is raised to one
        // minute, as is timestamp 0.
        long timeRemains = ACCOUNT_EXPIRATION_PERIOD - getLatestConfigUpdateTimeSpan();
        if (timeRemains < GUARD_PERIOD) {
            timeRemains = GUARD_PERIOD;
        }
        // Keeps at most one pending refresh. Each call reschedules it.
        mXmppHandler.removeCallbacks(mXmppUpdater);
        mXmppHandler.postDelayed(mXmppUpdater, timeRemains);
    }

    private final Runnable mXmppUpdater = new Runnable() {
        @Override
        public void run() {
            // The handler uses the main looper, so this runs on the main thread. The load is moved
            // to a new thread. With no stored username, for example after reset, no refresh
            // happens.
            final String username  = mStorage.getString(PREF_USERNAME, null);
            if (username != null) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadFromServerNoThrow(username);
                        } catch(Exception e) {
                            PtLog.warn(TAG, "Failed to reload messaging configuration", e);
                        }
                    }
                })).start();
            }
        }
    };

    /**
     * Called from the base constructor before subclass fields are initialized, so it must not
     * depend on them. The value must differ between incompatible storage layouts.
     */
    protected abstract int getStorageVersion();
}
