/*
 * Turns each blocking call of the Cynenia sync remote service into a call that returns at once and
 * reports later through a callback. Every public method captures its arguments as finals and
 * starts a new AsyncTask. Inside doInBackground it calls the matching sync method, then hands the
 * outcome to the callback: onRequestCompleted with the result, onRemoteServiceException for
 * service errors, or onThrowable for anything else. Nothing is returned to the caller. Requests
 * share no state beyond the injected sync service.
 */
package com.cynenia.phone.remote;

import android.os.AsyncTask;

import com.google.inject.Inject;
import com.obririo.voip.remote.AsyncRemoteService;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.cynenia.phone.remote.results.AccountStatusResult;
import com.cynenia.phone.remote.results.ArrayOfStrings;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;
import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.remote.results.ValidatePrivateNumberResult;
import com.cynenia.phone.remote.results.ValidateSubscriptionResult;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class CyneniaAsyncRemoteService extends AsyncRemoteService implements ICyneniaAsyncRemoteService
{
	/**
	 * The same object the base class receives, typed as ICyneniaSyncRemoteService so the
	 * Cynenia-only calls compile; it is set once in the constructor and never reassigned here.
	 */
	private ICyneniaSyncRemoteService syncService;

	/**
	 * The same service goes to the base class and is also kept here under the Cynenia interface
	 * type, so the Cynenia-specific sync calls below can be reached without casting.
	 */
	@Inject
	protected CyneniaAsyncRemoteService(ICyneniaSyncRemoteService syncService)
	{
		super(syncService);
		this.syncService = syncService;
	}

	@Override
	public void createAccount(@NotNull final String username,
		@NotNull final String password,
		@NotNull final String email,
		@NotNull final String countryCode,
		@NotNull final String parameters,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<EmptyResult> callback)
	{
		// A new task is built per call because an AsyncTask instance can be executed only once.
		// The sync call and every callback run on the task's background thread, not the UI thread,
		// so a callback that touches views must post back to the main thread itself.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					EmptyResult result = syncService.createAccount(username, password, email, countryCode, parameters);
					// If onRequestCompleted itself throws, that exception falls into the catches
					// below, so the same callback can then also receive onRemoteServiceException
					// or onThrowable.
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					// RemoteServiceException is caught before Throwable so service errors reach
					// their own callback method; in the reverse order the broader catch would make
					// this one unreachable and the code would not compile.
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					// Catching Throwable stops any other exception or Error from escaping the
					// background thread; the callback is the only place it is reported.
					callback.onThrowable(e);
				}

				// The task's result type is Void and onPostExecute is not overridden, so nothing
				// further runs on the UI thread once the request finishes.
				return null;
			}

		}.execute();
	}

	@Override
	public void removeAccount(@NotNull final String username,
		                          @NotNull final String password,
		                          @NotNull final IAsyncRemoteService.IRemoteServiceCallback<EmptyResult> callback)
	{
		// Same pattern as createAccount: a new task, one sync call, then the result or failure
		// goes to the callback.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					EmptyResult result = syncService.removeAccount(username, password);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void getAvailableStates(@NotNull final IAsyncRemoteService.IRemoteServiceCallback<ArrayOfStrings> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					ArrayOfStrings result = syncService.getAvailableStates();
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void getAvailableAreaCodes(@NotNull final String stateCode,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<ArrayOfStrings> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					// stateCode is passed through unchanged; no check on it happens here, so an
					// empty code reaches the sync service as given.
					ArrayOfStrings result = syncService.getAvailableAreaCodes(stateCode);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void getAvailableNumbersByAreaCodes(@NotNull final String areaCode,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<ArrayOfStrings> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					// The sync method has the singular name getAvailableNumbersByAreaCode while
					// this public one is plural; exactly one area code string is forwarded.
					ArrayOfStrings result = syncService.getAvailableNumbersByAreaCode(areaCode);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void allocateCynenia(@NotNull final String number,
	                         @NotNull final IAsyncRemoteService.IRemoteServiceCallback<EmptyResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					EmptyResult result = syncService.allocateCynenia(number);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void getAccountStatus(@NotNull final String username,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<AccountStatusResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					AccountStatusResult result = syncService.getAccountStatus(username);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void validateSubscription(@NotNull final String storeType,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<ValidateSubscriptionResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					ValidateSubscriptionResult result = syncService.validateSubscription(storeType);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void requestLocalAccessDialing(@NotNull final String destinationNumber,
		@NotNull final String outgoingCallerID,
		@NotNull final String publicNumber,
		@NotNull final String localAccessDID,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<EmptyResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					// All four arguments are plain Strings forwarded in this order, so swapping
					// two of them would still compile and send, for example, a caller ID where the
					// destination is expected.
					EmptyResult result = syncService.requestLocalAccessDialing(destinationNumber, outgoingCallerID, publicNumber, localAccessDID);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}

		}.execute();
	}

	@Override
	public void fetchRecentActivity(@NotNull final String recentActivityType,
		final long minMasterId,
		final int maxRecords,
		final boolean compress,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<FetchRecentActivitiesResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// minMasterId, maxRecords and compress are primitives passed straight through;
					// maxRecords gets no range check here, so zero or negative values reach the
					// sync service as given.
					FetchRecentActivitiesResult result = syncService.fetchRecentActivity(recentActivityType, minMasterId, maxRecords, compress);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}
		}.execute();
	}

	@Override
	public void deleteRecentActivity(@NotNull final String recentActivityType,
		@NotNull final String masterIdsToRemove,
		@NotNull final IAsyncRemoteService.IRemoteServiceCallback<EmptyResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// masterIdsToRemove is one String passed as is; however several ids are packed
					// into it is left to the caller and the sync service.
					EmptyResult result = syncService.deleteRecentActivity(recentActivityType, masterIdsToRemove);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}
		}.execute();
	}

	@Override
	public void deleteAllRecentActivity(@NotNull final String recentActivityType,
		                                @NotNull final IAsyncRemoteService.IRemoteServiceCallback<EmptyResult> callback)
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					EmptyResult result = syncService.deleteAllRecentActivity(recentActivityType);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}

				return null;
			}
		}.execute();
	}
	
	@Override
	public void registerPrivateNumber(@NotNull final String number,
			@NotNull final String countryCode,
			@NotNull final IAsyncRemoteService.IRemoteServiceCallback<RegisterPrivateNumberResult> callback)
	{
		new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					RegisterPrivateNumberResult result = syncService.registerPrivateNumber(number, countryCode);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}
				return null;
			}

		}.execute();
	}

	@Override
	public void validatePrivateNumber(@NotNull final String privateNumberRecord,
			@NotNull final String accessCode,
			@NotNull final IAsyncRemoteService.IRemoteServiceCallback<ValidatePrivateNumberResult> callback)
	{
		new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Both strings are forwarded unchanged; the result type comes from the sync
					// layer, and failures take the same two exception routes as every other
					// request here.
					ValidatePrivateNumberResult result = syncService.validatePrivateNumber(privateNumberRecord, accessCode);
					callback.onRequestCompleted(result);
				}
				catch (RemoteServiceException e)
				{
					callback.onRemoteServiceException(e);
				}
				catch (Throwable e)
				{
					callback.onThrowable(e);
				}
				return null;
			}

		}.execute();
	}
}
