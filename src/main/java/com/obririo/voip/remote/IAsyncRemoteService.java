/*
 * Callback-based counterpart of IRemoteService. Each request takes an IRemoteServiceCallback typed
 * to its result class instead of returning a value. getBalance, getPurchaseAllowed and
 * getStoreProducts also declare RemoteServiceException, so they can fail directly at the call as
 * well as through the callback. The purchase check is named validatePurchase here but
 * validatePurchaseGooglePlay in the blocking interface.
 */
package com.obririo.voip.remote;

import com.obririo.voip.remote.results.ApptalkLineResult;
import com.obririo.voip.remote.results.ApptalkResult;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.GetBalanceResult;
import com.obririo.voip.remote.results.GetStoreProductsResult;
import com.obririo.voip.remote.results.LoginResult;
import com.obririo.voip.remote.results.MatchContactResult;
import com.obririo.voip.remote.results.MessagingConfigurationResult;
import com.obririo.voip.remote.results.ValidatePurchaseResult;

public interface IAsyncRemoteService {

    void login(String login, String password, String message, IRemoteServiceCallback<LoginResult> callback);
    void logout(IRemoteServiceCallback<EmptyResult> callback);
    void getBalance(IRemoteServiceCallback<GetBalanceResult> callback) throws RemoteServiceException;
    void callbackRegisteredPhone(String phoneNumber, String introText, IRemoteServiceCallback<EmptyResult> callback);
    public void getMessagingConfiguration(
            IRemoteServiceCallback<MessagingConfigurationResult> callback);
    void matchContacts(String userId, String data, boolean secondLevelMatch,
            IRemoteServiceCallback<MatchContactResult> callback);
    void getApptalkAccountInfo(IRemoteServiceCallback<ApptalkLineResult> callback);
    void getPurchaseAllowed(IRemoteServiceCallback<EmptyResult> callback) throws RemoteServiceException;
    void getStoreProducts(IRemoteServiceCallback<GetStoreProductsResult> remoteServiceCallback) throws RemoteServiceException;
    void validatePurchase(String productId, String purchaseData, IRemoteServiceCallback<ValidatePurchaseResult> callback);

    void test1(int iterations, IRemoteServiceCallback<EmptyResult> callback);
    void testSendGCMNotificationToUser(String userId, String messageBody, IRemoteServiceCallback<EmptyResult> callback);
    void testSendGCMNotificationToToken(String token, String messageBody, IRemoteServiceCallback<EmptyResult> callback);
    void postLog(String logData, IRemoteServiceCallback<EmptyResult> callback);

    /**
     * Receives a request's outcome in one of three forms: a typed result, a RemoteServiceException
     * carrying a server or client result code, or any other Throwable.
     */
    public interface IRemoteServiceCallback<E extends ApptalkResult> {
        void onRequestCompleted(E result);
        void onRemoteServiceException(RemoteServiceException e);
        void onThrowable(Throwable e);
    }
}
