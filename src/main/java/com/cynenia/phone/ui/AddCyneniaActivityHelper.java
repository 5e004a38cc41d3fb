/*
 * Walks a user through choosing and allocating a number in steps: load the state codes, pick a
 * state to load its area codes, pick an area code to load its numbers, pick a number to reach
 * ReadyToAdd, then finalize the allocation. Each remote step first tells listeners which state it
 * is heading to via onLoading. When its callback returns, it either stores the fetched list and
 * switches state, or reports the failure and rolls the upcoming state back to the current one.
 * State fields are guarded by a ReentrantLock and the listener set by its own monitor. Listeners
 * are invoked while those are held.
 */
package com.cynenia.phone.ui;

import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.remote.results.ArrayOfStrings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

public class AddCyneniaActivityHelper {

    /**
     * Declared in flow order, but switchToState never checks the current state, so any state can
     * be set after any other.
     */
    public enum State {
        Initial,
        USStateCodesLoaded,
        AreaCodesLoaded,
        VumbersLoaded,
        ReadyToAdd,
        CyneniaAllocated
    }

    /**
     * onLoading fires when a request starts, with true and the target state; on success it is
     * followed by onStateChanged, otherwise by onStateChangeFailed.
     */
    public interface IStateChangeListener {

        void onLoading(boolean isLoading, State upcomingState);

        void onStateChanged(State newState);

        void onStateChangeFailed(Throwable reason);
    }

    @Inject
    private ICyneniaAsyncRemoteService mServer;

    @Inject
    private CyneniaAccountManager mAccountManager;

    /**
     * A HashSet, so registering the same listener twice still notifies it once.
     */
    private final Set<IStateChangeListener> mListeners = new HashSet<IStateChangeListener>();
    /**
     * Last state actually reached; changed only by switchToState.
     */
    private State mCurrentState;
    private boolean mIsLoading;
    /**
     * Target of the request in flight; null until the first request, and reset to mCurrentState on
     * failure.
     */
    private State mUpcomingState;

    /**
     * Reentrant, so a listener that calls back into a locking method on the same thread, such as
     * onCyneniaSelected from onStateChanged, does not deadlock.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Kept so the UI can show the previous choice; each one is stored before its request, so it
     * survives a failed load.
     */
    private String lastSelectedUSStateCode = null;
    private String lastSelectedAreaCode = null;
    private String lastSelectedCyneniaAlias = null;

    /**
     * These lists are refilled in place, so references handed out by the getters stay valid and
     * see the new contents.
     */
    private final List<String> mAvailableUSStateCodes = new ArrayList<String>();
    private final List<String> mAvailableAreaCodes = new ArrayList<String>();
    private final List<String> mAvailableVumbers = new ArrayList<String>();

    @Inject
    public AddCyneniaActivityHelper() {
        mCurrentState = State.Initial;
        mIsLoading = false;
    }

    public void addListener(IStateChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IStateChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Notifies while holding only the listener monitor; it changes no state.
     */
    public void notifyStateChanged(State newState) {
        synchronized (mListeners) {
            for (IStateChangeListener listener : mListeners) {
                listener.onStateChanged(newState);
            }
        }
    }

    /**
     * These getters read without the lock.
     */
    public State getCurrentState() {
        return mCurrentState;
    }

    public State getUpcomingState() {
        return mUpcomingState;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Nothing is sent with this request, so it can be called again to reload the first list.
     */
    public void loadAvailableUSStateCodes() {
        notifyUpcomingStateChange(State.USStateCodesLoaded);

        mServer.getAvailableStates(new IAsyncRemoteService.IRemoteServiceCallback<ArrayOfStrings>() {
            @Override
            public void onRequestCompleted(ArrayOfStrings result) {
                // Clearing first makes a reload replace the list rather than append to it.
                mAvailableUSStateCodes.clear();
                mAvailableUSStateCodes.addAll(result.getStrings());
                switchToState(State.USStateCodesLoaded);
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException exception) {
                notifyStateChangeFailed(exception);
            }

            @Override
            public void onThrowable(Throwable t) {
                notifyStateChangeFailed(t);
            }
        });
    }

    public List<String> getAvailableUSStateCodes() {
        return mAvailableUSStateCodes;
    }

    public String getLastSelectedUSStateCode() {
        return lastSelectedUSStateCode;
    }

    /**
     * The state code goes straight to the server; only the number step later relies on a stored
     * selection.
     */
    public void onUSStateCodeSelected(@NotNull final String stateCode) {
        lastSelectedUSStateCode = stateCode;
        notifyUpcomingStateChange(State.AreaCodesLoaded);

        mServer.getAvailableAreaCodes(stateCode, new IAsyncRemoteService.IRemoteServiceCallback<ArrayOfStrings>() {
            @Override
            public void onRequestCompleted(ArrayOfStrings result) {
                mAvailableAreaCodes.clear();
                mAvailableAreaCodes.addAll(result.getStrings());
                switchToState(State.AreaCodesLoaded);
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException exception) {
                notifyStateChangeFailed(exception);
            }

            @Override
            public void onThrowable(Throwable t) {
                notifyStateChangeFailed(t);
            }
        });
    }

    public List<String> getAvailableAreaCodes() {
        return mAvailableAreaCodes;
    }

    public String getLastSelectedAreaCode() {
        return lastSelectedAreaCode;
    }

    public void onAreaCodeSelected(@NotNull String areaCode) {
        lastSelectedAreaCode = areaCode;
        // For example, choosing an area code makes listeners see onLoading(true, VumbersLoaded)
        // and then VumbersLoaded once the numbers arrive.
        notifyUpcomingStateChange(State.VumbersLoaded);

        mServer.getAvailableNumbersByAreaCodes(areaCode, new IAsyncRemoteService.IRemoteServiceCallback<ArrayOfStrings>() {
            @Override
            public void onRequestCompleted(ArrayOfStrings result) {
                mAvailableVumbers.clear();
                mAvailableVumbers.addAll(result.getStrings());
                switchToState(State.VumbersLoaded);
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException exception) {
                notifyStateChangeFailed(exception);
            }

            @Override
            public void onThrowable(Throwable t) {
                notifyStateChangeFailed(t);
            }
        });
    }

    public List<String> getAvailableVumbers() {
        return mAvailableVumbers;
    }

    public String getLastSelectedCynenia() {
        return lastSelectedCyneniaAlias;
    }

    /**
     * No request here: the choice is only recorded, and the state moves straight to ReadyToAdd.
     */
    public void onCyneniaSelected(@NotNull String cynenia) {
        lock.lock();
        try {
            lastSelectedCyneniaAlias = cynenia;
            switchToState(State.ReadyToAdd);
        } finally {
            lock.unlock();
        }
    }

    /**
     * With true, this goes straight to CyneniaAllocated: no onLoading, no server request and no
     * account update.
     */
    public void finalizeCyneniaAllocation(boolean skipRequestSending) {
        if (skipRequestSending) {
            switchToState(State.CyneniaAllocated);
        } else {
            sendRequestToAddCynenia();
        }
    }

    private void sendRequestToAddCynenia() {
        // Only the normalized form is sent to the server, while the account manager below receives
        // the alias exactly as selected.
        final String number = Utils.normalizePhoneNumber(lastSelectedCyneniaAlias);
        notifyUpcomingStateChange(State.CyneniaAllocated);
        mServer.allocateCynenia(number, new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
            @Override
            public void onRequestCompleted(EmptyResult result) {
                // The account is updated before the state switch, so listeners that react to
                // CyneniaAllocated see the new active number.
                mAccountManager.setActiveCynenia(lastSelectedCyneniaAlias);
                mAccountManager.forceRefreshSipData();
                switchToState(State.CyneniaAllocated);
            }

            @Override
            public void onRemoteServiceException(RemoteServiceException exception) {
                notifyStateChangeFailed(exception);
            }

            @Override
            public void onThrowable(Throwable t) {
                notifyStateChangeFailed(t);
            }
        });
    }

    /**
     * Loading is marked before the listeners run, so isLoading() already returns true inside
     * onLoading.
     */
    private void notifyUpcomingStateChange(State upcomingState) {
        lock.lock();
        try {
            mIsLoading = true;
            mUpcomingState = upcomingState;

            synchronized (mListeners) {
                for (IStateChangeListener listener : mListeners) {
                    listener.onLoading(mIsLoading, mUpcomingState);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * mCurrentState and the loaded lists are left as they were, so the UI can stay on the last
     * successful step and retry.
     */
    private void notifyStateChangeFailed(Throwable reason) {
        lock.lock();
        try {
            mIsLoading = false;
            mUpcomingState = mCurrentState;
            synchronized (mListeners) {
                for (IStateChangeListener listener : mListeners) {
                    listener.onStateChangeFailed(reason);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Listeners are notified while the lock is still held, so a concurrent onCyneniaSelected or
     * failure report waits until they return.
     */
    private void switchToState(State newState) {
        lock.lock();
        try {
            mIsLoading = false;
            mCurrentState = newState;
            notifyStateChanged(mCurrentState);
        } finally {
            lock.unlock();
        }
    }
}
