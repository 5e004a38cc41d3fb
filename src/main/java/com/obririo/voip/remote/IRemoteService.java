/*
 * Blocking interface to the remote service. Each call returns its typed result object or throws
 * RemoteServiceException, whose result code tells the failures apart. IAsyncRemoteService mirrors
 * these operations with callbacks, taking the same arguments but without the return values.
 */
package com.obririo.voip.remote;

import com.obririo.voip.remote.results.ApptalkLineResult;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.GetBalanceResult;
import com.obririo.voip.remote.results.GetStoreProductsResult;
import com.obririo.voip.remote.results.LoginResult;
import com.obririo.voip.remote.results.MatchContactResult;
import com.obririo.voip.remote.results.MessagingConfigurationResult;
import com.obririo.voip.remote.results.ValidatePurchaseResult;

public interface IRemoteService {

    LoginResult login(String login, String password, String message) throws RemoteServiceException;
    EmptyResult logout() throws RemoteServiceException;
    GetBalanceResult getBalance() throws RemoteServiceException;
    EmptyResult callbackRegisteredPhone(String phoneNumber, String introText) throws RemoteServiceException;
    public MessagingConfigurationResult getMessagingConfiguration() throws RemoteServiceException;
    MatchContactResult matchContacts(String userId, String data, boolean secondLevelMatch) throws RemoteServiceException;
    ApptalkLineResult getApptalkAccountInfo() throws RemoteServiceException;
    EmptyResult getPurchaseAllowed() throws RemoteServiceException;
    GetStoreProductsResult getStoreProducts() throws RemoteServiceException;
    ValidatePurchaseResult validatePurchaseGooglePlay(String productId, String purchaseData) throws RemoteServiceException;

    /**
     * These test and log calls share the same contract as the rest: they return an EmptyResult on
     * success or throw RemoteServiceException.
     */
    EmptyResult test1(int iterations) throws RemoteServiceException;
    EmptyResult testSendGCMNotificationToUser(String userId, String messageBody) throws RemoteServiceException;
    EmptyResult testSendGCMNotificationToToken(String token, String messageBody) throws RemoteServiceException;
    EmptyResult postLog(String logData) throws RemoteServiceException;
}
