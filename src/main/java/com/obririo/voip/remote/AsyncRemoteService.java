/*
 * Turns each blocking call of an IRemoteService into a fire-and-forget request whose outcome is
 * delivered through an IRemoteServiceCallback. Every public method builds a one-off AsyncTask,
 * starts it with execute() and returns at once. The task's doInBackground calls the matching
 * method of the shared synchronous service and hands the result or the caught exception to the
 * callback. No state is kept apart from that service reference, and no method returns a value.
 * Callers learn everything from the callback, which runs on the background thread rather than the
 * calling thread.
 */
package com.obririo.voip.remote;

import android.os.AsyncTask;

import com.obririo.voip.remote.results.ApptalkLineResult;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.GetBalanceResult;
import com.obririo.voip.remote.results.GetStoreProductsResult;
import com.obririo.voip.remote.results.LoginResult;
import com.obririo.voip.remote.results.MatchContactResult;
import com.obririo.voip.remote.results.MessagingConfigurationResult;
import com.obririo.voip.remote.results.ValidatePurchaseResult;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncRemoteService implements IAsyncRemoteService {

    /**
     * Synchronous backend that does the network work; it is only ever called from the worker
     * threads of the tasks created here, never from the thread that invoked a public method.
     */
    private IRemoteService mSyncService;

    /**
     * Creates new instance of async remote service
     *
     * @param syncService service implementation
     */
    public AsyncRemoteService(IRemoteService syncService) {
        // The reference is stored as given; a null service is not rejected here and would only
        // surface later, inside a task, as a Throwable passed to onThrowable.
        mSyncService = syncService;
    }

    @Override
    public void login(@NotNull final String userName, @NotNull final String pwd, @NotNull final String clientInfo, @NotNull final IRemoteServiceCallback<LoginResult> callback) {
        // A fresh AsyncTask is created per call because an AsyncTask instance can be executed only
        // once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The try also covers the callback: if onRequestCompleted itself throws, the same
                // callback then receives onThrowable or onRemoteServiceException for that error,
                // so one request can lead to two callback invocations.
                try {
                    LoginResult r = mSyncService.login(userName, pwd, clientInfo);

                    // Runs on the worker thread, so a callback that updates views has to post back
                    // to the main thread itself.
                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    // RemoteServiceException is caught first so service-level errors reach their
                    // own handler; any other exception or error falls through to onThrowable.
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }
                // The task produces no result of its own and onPostExecute is not overridden, so
                // all output has gone through the callback by this point.
                return null;
            }
        }.execute();
    }

    @Override
    public void logout(@NotNull final IRemoteServiceCallback<EmptyResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    EmptyResult r = mSyncService.logout();

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void getMessagingConfiguration(@NotNull final IRemoteServiceCallback<MessagingConfigurationResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MessagingConfigurationResult r = mSyncService.getMessagingConfiguration();

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * The same wrapping is repeated for each request type, differing only in the service method
     * called, its arguments and the result type the callback is parameterised with.
     */
    @Override
    public void getApptalkAccountInfo(@NotNull final IRemoteServiceCallback<ApptalkLineResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ApptalkLineResult r = mSyncService.getApptalkAccountInfo();

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Although RemoteServiceException is declared, the body only starts a task and cannot throw
     * it; request failures arrive through the callback instead. The same holds for
     * getPurchaseAllowed and getStoreProducts.
     */
    @Override
    public void getBalance(@NotNull final IRemoteServiceCallback<GetBalanceResult> callback) throws RemoteServiceException {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GetBalanceResult r = mSyncService.getBalance();

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * With an EmptyResult, the answer is carried only by which callback method runs:
     * onRequestCompleted for a completed call, an exception handler otherwise.
     */
    @Override
    public void getPurchaseAllowed(@NotNull final IRemoteServiceCallback<EmptyResult> callback) throws RemoteServiceException {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    EmptyResult r = mSyncService.getPurchaseAllowed();

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void getStoreProducts(@NotNull final IRemoteServiceCallback<GetStoreProductsResult> callback) throws RemoteServiceException {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GetStoreProductsResult r = mSyncService.getStoreProducts();

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * The public name differs from the service method it drives: signature and signedData are
     * forwarded in that order to validatePurchaseGooglePlay.
     */
    @Override
    public void validatePurchase(@NotNull final String signature, @NotNull final String signedData, @NotNull final IRemoteServiceCallback<ValidatePurchaseResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ValidatePurchaseResult r = mSyncService.validatePurchaseGooglePlay(signature, signedData);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * contacts, timestamp and allContacts are passed through unchanged, so the format of the
     * contacts string and timestamp is whatever the synchronous service expects.
     */
    @Override
    public void matchContacts(@NotNull final String contacts, @NotNull final String timestamp, final boolean allContacts, @NotNull final IRemoteServiceCallback<MatchContactResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MatchContactResult r = mSyncService.matchContacts(contacts, timestamp, allContacts);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void callbackRegisteredPhone(final String phoneNumber, final String countryCodeIso, final IRemoteServiceCallback<EmptyResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    EmptyResult r = mSyncService.callbackRegisteredPhone(phoneNumber, countryCodeIso);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * The log text is forwarded as is; only success or failure comes back.
     */
    @Override
    public void postLog(@NotNull final String logInfo, @NotNull final IRemoteServiceCallback<EmptyResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    EmptyResult r = mSyncService.postLog(logInfo);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * The integer target is forwarded unchanged; the service decides what it selects.
     */
    @Override
    public void test1(final int target, @NotNull final IRemoteServiceCallback<EmptyResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    EmptyResult r = mSyncService.test1(target);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * This and testSendGCMNotificationToUser differ only in the service method they call; both
     * pass toWhom and pushJsonBody through untouched.
     */
    @Override
    public void testSendGCMNotificationToToken(final String toWhom, final String pushJsonBody, final IRemoteServiceCallback<EmptyResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    EmptyResult r = mSyncService.testSendGCMNotificationToToken(toWhom, pushJsonBody);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void testSendGCMNotificationToUser(final String toWhom, final String pushJsonBody, final IRemoteServiceCallback<EmptyResult> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Last of the wrappers: as in every method above, the result or exception is
                    // delivered to the callback on the worker thread.
                    EmptyResult r = mSyncService.testSendGCMNotificationToUser(toWhom, pushJsonBody);

                    callback.onRequestCompleted(r);
                } catch (RemoteServiceException e) {
                    callback.onRemoteServiceException(e);
                } catch (Throwable e) {
                    callback.onThrowable(e);
                }

                return null;
            }
        }.execute();
    }

}
