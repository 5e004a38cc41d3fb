/*
 * Declares the blocking counterparts of the asynchronous remote calls. Each returns a typed result
 * and signals failure by throwing RemoteServiceException, so the result is available once the call
 * returns. Callers such as the billing controller treat a normal return as success.
 */
package com.cynenia.phone.remote;

import com.obririo.voip.remote.IRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.cynenia.phone.remote.results.AccountStatusResult;
import com.cynenia.phone.remote.results.ArrayOfStrings;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;
import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.remote.results.ValidatePrivateNumberResult;
import com.cynenia.phone.remote.results.ValidateSubscriptionResult;

public interface ICyneniaSyncRemoteService extends IRemoteService {
	EmptyResult createAccount(String email, String firstName, String lastName, String password, String gcmId)
			throws RemoteServiceException;

	EmptyResult removeAccount(String email, String password) throws RemoteServiceException;
	
	ArrayOfStrings getAvailableStates() throws RemoteServiceException;

	ArrayOfStrings getAvailableAreaCodes(String state) throws RemoteServiceException;
	
	ArrayOfStrings getAvailableNumbersByAreaCode(String areaCode) throws RemoteServiceException;

	/**
	 * EmptyResult returns carry no data. For these calls success is shown only by returning
	 * without an exception.
	 */
	EmptyResult allocateCynenia(String cyneniaNumber) throws RemoteServiceException;

	ValidateSubscriptionResult validateSubscription(String receipt) throws RemoteServiceException;

	RegisterPrivateNumberResult registerPrivateNumber(String friendlyName, String callbackNumber) throws RemoteServiceException;

	ValidatePrivateNumberResult validatePrivateNumber(String phone, String code) throws RemoteServiceException;

	EmptyResult requestLocalAccessDialing(String srcNumber, String prefix, String destNumber, String password) throws RemoteServiceException;

	/**
	 * Takes the same arguments as the asynchronous fetchRecentActivity, where the last flag is
	 * named return_removed.
	 */
	FetchRecentActivitiesResult fetchRecentActivity(String id, long fromTimestamp, int count, boolean includeRemoved) throws RemoteServiceException;

	EmptyResult deleteRecentActivity(String id, String activityId) throws RemoteServiceException;
	
	EmptyResult deleteAllRecentActivity(String id) throws RemoteServiceException;
	
	AccountStatusResult getAccountStatus(String id) throws RemoteServiceException;
}
