/*
 * Keeps SIP account data cached in SharedPreferences and refreshed from a remote service, tracking
 * a three-value state and notifying data and state listeners. load clears the cache when the
 * username changes. It then fetches from the server when nothing is stored or the last reload is
 * over a day old, and otherwise rebuilds from storage. A server load saves and reports a change
 * only when the hash differs, and it falls back to storage on failure. Either way it schedules the
 * next fetch on the main looper, whose callback runs it on a new thread. One reentrant lock
 * serialises these paths.
 */
package com.obririo.voip.account;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obririo.voip.remote.IRemoteService;
import com.obririo.voip.remote.results.ApptalkLineResult;
import com.obririo.voip.utils.logging.PtLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public abstract class SipAccountDataProvider<E extends SipAccountData>
{
    public static final String TAG = SipAccountDataProvider.class.getSimpleName();

    public enum State
    {
        NotInitialized, // No data, no any attempts to obtain it
        Initialized,
        Failed
    }

    /**
     * Keys with this prefix hold bookkeeping, not account data, and are skipped when storage is
     * turned back into data.
     */
    protected final static String SYSTEM_PARAM_PREFIX = "__SYS__";
    private final static String PREF_VERSION = SYSTEM_PARAM_PREFIX + "PREF_VERSION";
    private final static String PREF_USERNAME = SYSTEM_PARAM_PREFIX + "PREF_USERNAME";
    private final static String PREF_HASH = SYSTEM_PARAM_PREFIX + "PREF_HASH";
    private final static String PREF_LAST_RELOAD_TIMESTAMP = SYSTEM_PARAM_PREFIX + "PREF_LAST_RELOAD_TIMESTAMP";

    private final static String LINE_PREFIX = "sip_account_line";

    /**
     * Applied with find, so the match starts at the first dot; the first group is greedy, so the
     * last dot splits alias from parameter. Example: "sip_account_line.main.CallerIdName" gives
     * "main" and "CallerIdName", while "sip_account_line.main.a.b" gives "main.a" and "b".
     */
    private final static Pattern ACCOUNT_PARAM_REGEX = Pattern.compile("\\.(.+)\\.(.+)");

    private final static long REQUEST_GET_LINES_PERIOD = 24 * 60 * 60 * 1000; // 1 day
    private final static long ACCOUNT_EXPIRATION_PERIOD = REQUEST_GET_LINES_PERIOD;
    /**
     * Example: 86,400,000 ms for the refresh and expiry age; the guard keeps any scheduled refresh
     * at least 60,000 ms away.
     */
    private final static long GUARD_PERIOD = 60 * 1000; // 1 minute

    private E mData;
    private IRemoteService mRemoteService;
    private State mCurrentState;
    private final Set<IDataChangeListener> mDataListeners = new HashSet<IDataChangeListener>();
    private final Set<IStateChangeListener> mStateListeners = new HashSet<IStateChangeListener>();
    /**
     * Holds both account entries and system keys; reset and saveToLocalStorage clear everything in
     * it, so it must not be shared with other settings.
     */
    protected final SharedPreferences mStorage;
    /**
     * Reentrant because the load paths call loadFromLocalStorage or loadFromLocalStorageNoThrow
     * while already holding it, and those lock again on the same thread.
     */
    protected final Lock lock = new ReentrantLock();

    /**
     * Posts to the main looper, so the updater itself runs there; the network call is moved to a
     * new thread inside it.
     */
    private final Handler mSipLinesHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSipLinesUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Uses the username the last save recorded. With nothing saved, no fetch happens, and
            // because only load paths schedule refreshes, no further refresh is posted.
            final String username = mStorage.getString(PREF_USERNAME,
                                                       null);
            if (username != null)
            {
                // Each run starts a fresh thread, which waits on the lock if another load is in
                // progress.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            loadFromServerNoThrow(username);
                        }
                        catch (Exception e)
                        {
                            PtLog.warn(TAG,
                                       "Failed to reload messaging configuration",
                                       e);
                        }
                    }
                })
                        .start();
            }
        }
    };


    /**
     * A stored version that differs from getStorageVersion, including none at all (-1), wipes the
     * cache. getStorageVersion is called during construction, before the subclass's own field
     * initialisers run.
     */
    public SipAccountDataProvider(IRemoteService remoteService,
                                  SharedPreferences storage)
    {
        mRemoteService = remoteService;
        mStorage = storage;
        if (mStorage.getInt(PREF_VERSION, -1) != getStorageVersion())
        {
            reset(); // drop all cached data
        }
        // Set after any reset, so a new provider starts NotInitialized even when a cache exists;
        // getData or load then reads it.
        mCurrentState = State.NotInitialized;
    }


    public void addDataChangeListener(IDataChangeListener listener)
    {
        synchronized (mDataListeners)
        {
            mDataListeners.add(listener);
        }
    }


    public void removeDataChangeListener(IDataChangeListener listener)
    {
        synchronized (mDataListeners)
        {
            mDataListeners.remove(listener);
        }
    }


    public void addStateChangeListener(IStateChangeListener listener)
    {
        synchronized (mStateListeners)
        {
            mStateListeners.add(listener);
        }
    }


    public void removeStateChangeListener(IStateChangeListener listener)
    {
        synchronized (mStateListeners)
        {
            mStateListeners.remove(listener);
        }
    }


    /**
     * Callbacks run on the caller's thread while the set's monitor is held and the set is being
     * iterated, so a callback must not add or remove listeners.
     */
    public void notifyDataLoaded(E newData)
    {
        synchronized (mDataListeners)
        {
            for (IDataChangeListener listener : mDataListeners)
            {
                listener.onSipAccountDataLoaded(newData);
            }
        }
    }


    public void notifyDataChanged(E newData)
    {
        synchronized (mDataListeners)
        {
            for (IDataChangeListener listener : mDataListeners)
            {
                listener.onSipAccountDataChanged(newData);
            }
        }
    }


    public void notifyDataChangeFailed(Throwable reason)
    {
        synchronized (mDataListeners)
        {
            for (IDataChangeListener listener : mDataListeners)
            {
                listener.onSipAccountUpdateFailed(reason);
            }
        }
    }


    public void notifyStateChanged(State newState)
    {
        synchronized (mStateListeners)
        {
            for (IStateChangeListener listener : mStateListeners)
            {
                listener.onStateChanged(newState);
            }
        }
    }


    public State getCurrentState()
    {
        return mCurrentState;
    }


    /**
     * Goes to storage whenever data is missing or the state is not Initialized, including Failed
     * after a server error. Without stored data it throws. If rebuilding fails, it wipes storage
     * and moves to NotInitialized before throwing, so the next call throws at once through
     * hasStoredData.
     */
    public E getData()
    {
        if (mData == null || mCurrentState != State.Initialized)
        {
            if (!hasStoredData())
            {
                throw new RuntimeException("Sip data has not been initialized");
            }
            else // Data is stored locally - just load it
            {
                try
                {
                    loadFromLocalStorage();
                }
                catch (Exception e)
                {
                    reset();
                    changeState(State.NotInitialized);

                    throw new RuntimeException("Sip data has not been initialized");
                }
            }
        }
        return mData;
    }


    /**
     * Holds the lock across the whole decision and load, so concurrent calls run one after
     * another. Example: a first call with empty storage finds the stored username "" differs,
     * resets, and then asks the server because hasStoredData is false. A cache that fails to
     * rebuild is wiped and replaced from the server.
     */
    public void load(@NotNull
                     String username)
    {
        lock.lock();
        try
        {
            String oldUsername = mStorage.getString(PREF_USERNAME,
                                                    "");
            // Another user's cache must not be served, so it is wiped before the expiry check; the
            // wipe also makes needReloadFromServer true.
            if (!username.equals(oldUsername))
            {
                // Cleanup all cached data (if any)
                reset();
            }
            if (needReloadFromServer())
            {
                loadFromServerNoThrow(username);
            }
            else
            {
                try
                {
                    loadFromLocalStorage();
                }
                catch (Throwable t)
                {
                    PtLog.wtf(TAG,
                              t);
                    reset();
                    loadFromServerNoThrow(username);
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }


    /**
     * Reset timestamp and perform loading from server
     */
    public void forceReloadFromServer()
    {
        // With the timestamp removed, a failed fetch that falls back to storage schedules the next
        // try at the one-minute guard. When no username is saved, the server is asked with "".
        lock.lock();
        try
        {
            resetTimestamp();
            String currentUsername = mStorage.getString(PREF_USERNAME,
                                                        "");
            loadFromServerNoThrow(currentUsername);
        }
        finally
        {
            lock.unlock();
        }
    }


    /**
     * commit writes synchronously, so hasStoredData is false as soon as this returns. mData is
     * kept, but with the state NotInitialized, getData goes to storage, finds nothing and throws.
     */
    public void reset()
    {
        mStorage.edit()
                .clear()
                .commit();
        changeState(State.NotInitialized);
    }


    /**
     * Clears memory only and notifies no one; storage stays, so the next getData rebuilds from it.
     */
    public void softReset()
    {
        mCurrentState = State.NotInitialized;
        mData = null;
    }


    public void resetTimestamp()
    {
        mStorage.edit()
                .remove(PREF_LAST_RELOAD_TIMESTAMP)
                .commit();
    }


    /**
     * Example: a timestamp 25 hours old gives 90,000,000 ms, above 86,400,000, so expired; a
     * missing timestamp reads as 0, making the age the whole clock value.
     */
    public boolean isExpired()
    {
        return getLatestSipUpdateTimeSpan() > ACCOUNT_EXPIRATION_PERIOD;
    }


    /**
     * Only saveToLocalStorage writes the version key, so this is true only after a save since the
     * last clear.
     */
    public boolean hasStoredData()
    {
        return mStorage.contains(PREF_VERSION);
    }


    private boolean needReloadFromServer()
    {
        return !hasStoredData() || isExpired();
    }


    private long getLatestSipUpdateTimeSpan()
    {
        long prevReloadTimestamp = mStorage.getLong(PREF_LAST_RELOAD_TIMESTAMP,
                                                    0);
        return System.currentTimeMillis() - prevReloadTimestamp;
    }


    /**
     * Requires mData to be set. Parameters, lines, hash, version, username and timestamp replace
     * everything stored, in one synchronous commit.
     */
    private void saveToLocalStorage(@NotNull
                                    String username)
    {
        SharedPreferences.Editor editor = mStorage.edit().clear();
        // save params
        final Map<String, String> values = mData.getValues();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            editor.putString(entry.getKey(),
                             entry.getValue());
        }
        // save aliases
        for (Map.Entry<String, SipAccountData.Line> entry : mData.getLines()
                                                                 .entrySet())
        {
            // Example: line "main" with parameter CallerIdName is stored under
            // "sip_account_line.main.CallerIdName", the shape ACCOUNT_PARAM_REGEX splits back
            // apart.
            String linePrefix = LINE_PREFIX + "." + entry.getKey() + ".";
            for (Map.Entry<String, String> e : entry.getValue()
                                                    .getValues()
                                                    .entrySet())
            {
                editor.putString(linePrefix + e.getKey(),
                                 e.getValue());
            }
        }
        // Stored under system-prefixed keys, so loading reads these separately instead of adding
        // them to the parameters.
        editor.putLong(PREF_HASH,
                       mData.getHash());
        editor.putInt(PREF_VERSION,
                      getStorageVersion());
        editor.putString(PREF_USERNAME,
                         username);
        editor.putLong(PREF_LAST_RELOAD_TIMESTAMP,
                       System.currentTimeMillis());
        editor.commit();
    }


    /**
     * Swallows any failure and marks the state Failed; the server path uses it as its fallback.
     */
    public void loadFromLocalStorageNoThrow()
    {
        lock.lock();
        try
        {
            loadFromLocalStorage();
        }
        catch (Throwable t)
        {
            PtLog.wtf(TAG,
                      t);
            changeState(State.Failed);
        }
        finally
        {
            lock.unlock();
        }
    }


    /**
     * Every non-system value is cast to String, so any other type stored under such a key throws.
     * A line-prefixed key without two later dots matches nothing and is dropped. On success this
     * reports a load, marks Initialized and schedules the next refresh; it does not check expiry.
     */
    public void loadFromLocalStorage()
    {
        lock.lock();
        try
        {
            Map<String, String> configuration = new HashMap<String, String>();
            Map<String, Map<String, String>> lines = new LinkedHashMap<String, Map<String, String>>();
            Map<String, ?> all = mStorage.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet())
            {
                String key = entry.getKey();
                if (!key.startsWith(SYSTEM_PARAM_PREFIX))
                {
                    String value = (String) entry.getValue();
                    if (key.startsWith(LINE_PREFIX)) // lines aliases
                    {
                        final Matcher matcher = ACCOUNT_PARAM_REGEX.matcher(key);
                        if (matcher.find()) // group(1) - line alias, group(2) - line param name
                        {
                            String alias = matcher.group(1);
                            String paramKey = matcher.group(2);
                            Map<String, String> line = lines.get(alias);
                            if (line == null)
                            {
                                line = new LinkedHashMap<String, String>();
                                lines.put(alias,
                                          line);
                            }
                            line.put(paramKey,
                                     value);
                        }
                    }
                    else
                    {
                        configuration.put(key,
                                          value);
                    }
                }
            }
            long hash = mStorage.getLong(PREF_HASH,
                                         -1);
            mData = createInstance(configuration,
                                   lines,
                                   hash);
            notifyDataLoaded(mData);
            changeState(State.Initialized);
            allocateRefreshDataTask();
        }
        finally
        {
            lock.unlock();
        }
    }


    /**
     * Returns whether the fetch succeeded. Any Throwable, including one thrown by a listener,
     * lands in the catch. With stored data, the fallback reloads it, so the state ends
     * Initialized, or Failed if that reload breaks; failure listeners are then told and a refresh
     * is scheduled.
     */
    private boolean loadFromServerNoThrow(@NotNull
                                          String username)
    {
        lock.lock();
        boolean success = false;

        try
        {
            ApptalkLineResult result = mRemoteService.getApptalkAccountInfo();
            E data = createInstance(result.getParameters(),
                                    result.getLines(),
                                    result.getHash());
            // The hash alone decides. When it is unchanged, the current data and the storage are
            // left as they are, and only the timestamp is refreshed.
            if (isDataChanged(data))
            {
                mData = data;
                saveToLocalStorage(username);

                notifyDataLoaded(mData);
                notifyDataChanged(mData);
            }
            else
            {
                mStorage.edit()
                        .putLong(PREF_LAST_RELOAD_TIMESTAMP,
                                 System.currentTimeMillis())
                        .commit();
                notifyDataLoaded(mData);
            }
            // Set and notified directly rather than through changeState, so this move is not
            // logged.
            mCurrentState = State.Initialized;
            notifyStateChanged(mCurrentState);
            allocateRefreshDataTask();
            success = true;
        }
        catch (Throwable t)
        {
            PtLog.wtf(TAG,
                      t);

            // With no cache there is nothing to restore, so the state becomes Failed and mData
            // keeps whatever it held.
            if (!hasStoredData())
            {
                changeState(State.Failed);
            }
            else // Data configuration could not be loaded now, but original data is ok, so restore it
            {
                loadFromLocalStorageNoThrow();
            }
            notifyDataChangeFailed(t);
            allocateRefreshDataTask();
        }
        finally
        {
            lock.unlock();
        }
        return success;
    }


    private boolean isDataChanged(E newData)
    {
        // Having no data yet counts as changed.
        return mData == null || newData.getHash() != mData.getHash();
    }


    /**
     * Example: a last reload 10 hours ago leaves 14 hours; one 23 h 59 min 30 s ago leaves 30 s,
     * raised to 60 s; a removed timestamp gives a large negative, also raised to 60 s. Removing
     * first keeps at most one refresh pending.
     */
    private void allocateRefreshDataTask()
    {
        long timeRemains = REQUEST_GET_LINES_PERIOD - getLatestSipUpdateTimeSpan();
        if (timeRemains < GUARD_PERIOD) // Avoiding wrong scheduling, less then 1 minute is not allowed
        {
            timeRemains = GUARD_PERIOD;
        }
        mSipLinesHandler.removeCallbacks(mSipLinesUpdater);
        mSipLinesHandler.postDelayed(mSipLinesUpdater,
                                     timeRemains);
    }


    private void changeState(@NotNull
                             State newState)
    {
        PtLog.infof(TAG,
                    "State %s",
                    newState);
        mCurrentState = newState;
        // Listeners hear of every call, even when the state is the same as before.
        notifyStateChanged(mCurrentState);
    }


    /**
     * A stored value different from this makes the constructor wipe the cache.
     */
    protected abstract int getStorageVersion();


    /**
     * Used for both server and storage loads, so it must accept either source's maps and the -1
     * hash a storage load passes when none was saved.
     */
    protected abstract E createInstance(Map<String, String> params,
                                        Map<String, Map<String, String>> lines,
                                        long hash);

    public interface IDataChangeListener
    {
        void onSipAccountDataLoaded(SipAccountData accountData);


        void onSipAccountDataChanged(SipAccountData accountData);


        void onSipAccountUpdateFailed(Throwable t);
    }

    public interface IStateChangeListener
    {
        void onStateChanged(State state);
    }
}
