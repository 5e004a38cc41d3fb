/*
 * Declares callback-based remote calls for account creation and removal, listing states, area
 * codes and numbers, number allocation, subscription and private-number validation, local access
 * dialing, recent activity fetch and deletion, and account status. Each method matches one in the
 * synchronous service, taking the same arguments plus a callback typed by the result it would
 * deliver. Nothing is returned or thrown directly.
 */
package com.cynenia.phone.remote;

import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.results.EmptyResult;
import com.cynenia.phone.remote.results.AccountStatusResult;
import com.cynenia.phone.remote.results.ArrayOfStrings;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;
import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.remote.results.ValidatePrivateNumberResult;
import com.cynenia.phone.remote.results.ValidateSubscriptionResult;

public interface ICyneniaAsyncRemoteService extends IAsyncRemoteService {
	void createAccount(String email, String firstName, String lastName, String password, String gcmId,
					   IRemoteServiceCallback<EmptyResult> callback);

	void removeAccount(String email, String password, IRemoteServiceCallback<EmptyResult> callback);
	
	void getAvailableStates(IRemoteServiceCallback<ArrayOfStrings> callback);

	void getAvailableAreaCodes(String state, IRemoteServiceCallback<ArrayOfStrings> callback);
	
	/**
	 * Named in the plural here, unlike getAvailableNumbersByAreaCode in the synchronous service,
	 * though it takes a single area code.
	 */
	void getAvailableNumbersByAreaCodes(String areaCode, IRemoteServiceCallback<ArrayOfStrings> callback);

	void allocateCynenia(String cyneniaNumber, IRemoteServiceCallback<EmptyResult> callback);

	void validateSubscription(String receipt, IRemoteServiceCallback<ValidateSubscriptionResult> callback);

	void registerPrivateNumber(String friendlyName, String callbackNumber, IRemoteServiceCallback<RegisterPrivateNumberResult> callback);

	void validatePrivateNumber(String phone, String code, IRemoteServiceCallback<ValidatePrivateNumberResult> callback);

	void requestLocalAccessDialing(String srcNumber, String prefix, String destNumber, String password, 
										IRemoteServiceCallback<EmptyResult> callback);

	/**
	 * return_removed corresponds to the includeRemoved flag of the synchronous
	 * fetchRecentActivity.
	 */
	void fetchRecentActivity(String id, long fromTimestamp, int count, boolean return_removed, IRemoteServiceCallback<FetchRecentActivitiesResult> callback);

	void deleteRecentActivity(String id, String activityId, IRemoteServiceCallback<EmptyResult> callback);
	
	void deleteAllRecentActivity(String id, IRemoteServiceCallback<EmptyResult> callback);

	void getAccountStatus(String id, IRemoteServiceCallback<AccountStatusResult> callback);
}
