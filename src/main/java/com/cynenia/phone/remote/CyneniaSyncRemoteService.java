/*
 * Implements the app's remote service calls as HTTP GET requests against one fixed host, built on
 * the request machinery of the base RemoteService. Each public method creates an anonymous
 * HttpGetRequest that supplies four hooks: the remote method name, the query parameters, a
 * mock-URL preference name, and how the response text becomes a result object through the shared
 * CyneniaResponseParser. Calls that add the service access credentials to their own parameters run
 * with execute(). The recent-activity, private-number and local-access-dialing calls add no
 * credentials and run through executeWithRelogin instead. The first nine methods are synchronized
 * on this single instance and so run one at a time; the last five are not synchronized.
 */
package com.cynenia.phone.remote;

import com.obririo.voip.remote.RemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.remote.results.AccountStatusResult;
import com.cynenia.phone.remote.results.ArrayOfStrings;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;
import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.remote.results.ValidatePrivateNumberResult;
import com.cynenia.phone.remote.results.ValidateSubscriptionResult;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

@Singleton
public class CyneniaSyncRemoteService extends RemoteService implements ICyneniaSyncRemoteService {

    /**
     * Returned unchanged by getApiHostUrl on every call, so all requests made by this class share
     * this one host value.
     */
    private static final String API_HOST = "https://appservices.service.example/Services.svc";
    /**
     * One parser instance serves the parseResultString hook of every request built below,
     * including requests from the unsynchronized methods.
     */
    private CyneniaResponseParser responseParser = new CyneniaResponseParser();

    // Keep call record lists out of the logs
    static {
        // A static initializer runs once when the class is initialized, so this filter is
        // registered before the constructor or any request method can run.
        addHideLogFilter("CallRecordResult", "callRecordList");
    }

    @Inject
    CyneniaSyncRemoteService(SharedPreferencesHolder preferencesHolder) {
        // Passes the base class the preferences stored under this class's own key; the injector
        // supplies the SharedPreferencesHolder through this package-private constructor.
        super(preferencesHolder.get("com.cynenia.phone.REMOTE_SERVICE"));
    }

    @Override
    protected boolean isDebug() {
        // Reads the application-wide debug flag each time the base class asks, rather than keeping
        // a copy in this instance.
        return CyneniaApp.isDebug();
    }

    @Override
    protected String getApiHostUrl() {
        return API_HOST;
    }

    @Override
    protected String getServiceUsername() {
        // A fixed value handed to the base class, identical for every request this instance makes.
        return "YOUR_SERVICE_USERNAME";
    }

    @Override
    protected String getServicePassword() {
        // Like the username, a fixed value returned unchanged for every request.
        return "YOUR_SERVICE_PASSWORD";
    }

    @Override
    protected SchemeRegistry configureRegistry() {
        // Starting from the superclass registry keeps whatever schemes it already set up; Apache's
        // SchemeRegistry.register then replaces any earlier entry named http with this
        // plain-socket scheme on port 80.
        final SchemeRegistry schemeRegistry = super.configureRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return schemeRegistry;
    }

    @Override
    public synchronized EmptyResult createAccount(final String username, final String password, final String email,
            final String countryCode, final String parameters) throws RemoteServiceException {

        // The request object is created and executed in one expression, so no reference to it
        // outlives this call.
        return new HttpGetRequest<EmptyResult>() {
            @Override
            protected EmptyResult parseResultString(String resultString) throws Exception {
                return responseParser.parseEmptyResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                // Credential parameters are added before the account fields, so they appear first
                // in the parameter list.
                addServiceAccessCredentials(params);
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("iso31661", countryCode));
                // The parameters argument is forwarded as one opaque string value; nothing here
                // parses or checks it.
                params.add(new BasicNameValuePair("parameters", parameters));
            }

            @Override
            protected String getRequestMethod() {
                // The remote method name is the only part that differs between this call and the
                // others, apart from its parameters and parser.
                return "CreateAccount";
            }

            @Override
            protected String getMockUrlPrefName() {
                // The value names a preference, not a URL itself; the base class decides what it
                // does with that name.
                return "mock_create_account";
            }
        }.execute();
    }

    @Override
    public synchronized EmptyResult removeAccount(final String username, final String password) throws RemoteServiceException {

        return new HttpGetRequest<EmptyResult>() {
            @Override
            protected EmptyResult parseResultString(String resultString) throws Exception {
                return responseParser.parseEmptyResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
                // Keys here are capitalised, unlike createAccount's lowercase username and
                // password; each spelling is sent exactly as written, so they must not be unified.
                params.add(new BasicNameValuePair("UserName", username));
                params.add(new BasicNameValuePair("Password", password));
            }

            @Override
            protected String getRequestMethod() {
                return "RemoveAccount";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_remove_account";
            }
        }.execute();
    }

    @Override
    public synchronized ArrayOfStrings getAvailableStates() throws RemoteServiceException {

        return new HttpGetRequest<ArrayOfStrings>() {
            @Override
            protected ArrayOfStrings parseResultString(String resultString) throws Exception {
                // Apart from the credentials, no parameters are sent, so the list returned depends
                // on the service alone.
                final ArrayOfStrings fetchAllStatesResult = responseParser.parseArrayOfStringsResult(resultString);
                return fetchAllStatesResult;
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
            }

            @Override
            protected String getRequestMethod() {
                return "GetAvailableStates";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_get_states";
            }
        }.execute();
    }

    @Override
    public synchronized ArrayOfStrings getAvailableAreaCodes(@NotNull final String stateCode) throws RemoteServiceException {

        return new HttpGetRequest<ArrayOfStrings>() {
            @Override
            protected ArrayOfStrings parseResultString(String resultString) throws Exception {
                final ArrayOfStrings fetchAllAreaCodesResult = responseParser.parseArrayOfStringsResult(resultString);
                return fetchAllAreaCodesResult;
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
                // The state code chosen from the getAvailableStates result is sent under the key
                // State.
                params.add(new BasicNameValuePair("State", stateCode));
            }

            @Override
            protected String getRequestMethod() {
                return "GetAvailableAreacodes";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_get_area_codes";
            }
        }.execute();
    }


    @Override
    public synchronized ArrayOfStrings getAvailableNumbersByAreaCode(@NotNull final String areaCode) throws RemoteServiceException {

        return new HttpGetRequest<ArrayOfStrings>() {
            @Override
            protected ArrayOfStrings parseResultString(String resultString) throws Exception {
                return responseParser.parseArrayOfStringsResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
                // The key spells Areacode with a lowercase c, matching the remote method name
                // GetAvailableNumbersByAreacode below.
                params.add(new BasicNameValuePair("Areacode", areaCode));
            }

            @Override
            protected String getRequestMethod() {
                return "GetAvailableNumbersByAreacode";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_get_numbers_by_area_codes";
            }
        }.execute();

    }

    @Override
    public synchronized EmptyResult allocateCynenia(@NotNull final String number) throws RemoteServiceException {

        return new HttpGetRequest<EmptyResult>() {
            @Override
            protected EmptyResult parseResultString(String resultString) throws Exception {
                return responseParser.parseEmptyResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
                // The number being allocated goes under the same PublicNumber key that
                // requestLocalAccessDialing uses for its public number.
                params.add(new BasicNameValuePair("PublicNumber", number));
            }

            @Override
            protected String getRequestMethod() {
                return "AllocatePublicNumber";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_get_numbers_by_area_codes";
            }
        }.execute();

    }

    @Override
    public synchronized AccountStatusResult getAccountStatus(@NotNull final String username) throws RemoteServiceException {

        // The request is held in a local before execute() runs; the effect is the same as the
        // inline form used by the other methods.
        final HttpGetRequest<AccountStatusResult> request = new HttpGetRequest<AccountStatusResult>() {
            @Override
            protected AccountStatusResult parseResultString(String resultString) throws Exception {
                return responseParser.parseAccountStatusResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
                // The username is sent under UserName, the same spelling removeAccount uses.
                params.add(new BasicNameValuePair("UserName", username));
            }

            @Override
            protected String getRequestMethod() {
                return "GetAccountStatus";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_get_account_status";
            }
        };

        return request.execute();
    }

    @Override
    public synchronized ValidateSubscriptionResult validateSubscription(@NotNull final String storeType) throws RemoteServiceException {

        return new HttpGetRequest<ValidateSubscriptionResult>() {
            @Override
            protected ValidateSubscriptionResult parseResultString(String resultString) throws Exception {
                return responseParser.parseValidateSubscriptionResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                addServiceAccessCredentials(params);
                // Only the store type and the credentials are sent; what the store type must
                // contain is left to the caller.
                params.add(new BasicNameValuePair("StoreType", storeType));
            }

            @Override
            protected String getRequestMethod() {
                // The method name sent differs from the Java method name, so search for this
                // string, not the method name, when tracing server calls.
                return "ValidatePurchaseSubscription";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_validate_subscription";
            }
        }.execute();
    }

    @Override
    public synchronized EmptyResult requestLocalAccessDialing(@NotNull final String destinationNumber,
            @NotNull final String outgoingCallerID, @NotNull final String publicNumber, @NotNull final String localAccessDID)
            throws RemoteServiceException {

        final HttpGetRequest<EmptyResult> request = new HttpGetRequest<EmptyResult>() {
            @Override
            protected EmptyResult parseResultString(String resultString) throws Exception {
                return responseParser.parseEmptyResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                // No service credentials are added here; this request runs through
                // executeWithRelogin like the other calls that omit them. The parameters go in a
                // different order from the method signature, with publicNumber added last.
                params.add(new BasicNameValuePair("destinationNumber", destinationNumber));
                params.add(new BasicNameValuePair("outgoingCallerID", outgoingCallerID));
                params.add(new BasicNameValuePair("localAccessDID", localAccessDID));
                params.add(new BasicNameValuePair("PublicNumber", publicNumber));
            }

            @Override
            protected String getRequestMethod() {
                return "RequestLocalAccessDialing2";
            }

            @Override
            protected String getMockUrlPrefName() {
                return "mock_request_local_access_dialing";
            }
        };

        // Unlike the account and lookup calls above, the result comes from executeWithRelogin
        // rather than request.execute().
        return executeWithRelogin(request);
    }

    /**
     * Not synchronized, so this call can run at the same time as the synchronized calls and the
     * other recent-activity calls.
     */
    @Override
    public FetchRecentActivitiesResult fetchRecentActivity(@NotNull final String recentActivityType, final long minMasterId,
            final int maxRecords, final boolean compress) throws RemoteServiceException {

        final HttpGetRequest<FetchRecentActivitiesResult> request = new HttpGetRequest<FetchRecentActivitiesResult>() {
            @Override
            protected FetchRecentActivitiesResult parseResultString(String resultString) throws Exception {
                return responseParser.parseRecentActivitiesRecords(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                // The key is plural, RecentActivityTypes, while both delete calls send the
                // singular RecentActivityType.
                params.add(new BasicNameValuePair("RecentActivityTypes", recentActivityType));
                // Numbers and flags are sent as decimal text: minMasterId 1200, maxRecords 50 and
                // compress true become minMasterID=1200, quantity=50 and
                // compressRecentActivityList=true.
                params.add(new BasicNameValuePair("minMasterID", Long.toString(minMasterId)));
                params.add(new BasicNameValuePair("quantity", Integer.toString(maxRecords)));
                params.add(new BasicNameValuePair("compressRecentActivityList", Boolean.toString(compress)));
            }

            @Override
            protected String getRequestMethod() {
                return "FetchRecentActivity";
            }

            @Override
            protected String getMockUrlPrefName() {
                // The call record filter registered in the static block applies to the logging of
                // results such as the one parsed here.
                return "mock_fetch_call_records";
            }
        };

        return executeWithRelogin(request);
    }

    @Override
    public EmptyResult deleteRecentActivity(final String recentActivityType, final String masterIdsToRemove) throws RemoteServiceException {

        final HttpGetRequest<EmptyResult> request = new HttpGetRequest<EmptyResult>() {
            @Override
            protected EmptyResult parseResultString(String resultString) throws Exception {
                return responseParser.parseEmptyResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                params.add(new BasicNameValuePair("RecentActivityType", recentActivityType));
                // All ids travel in one MasterIDs value, so the caller must already have joined
                // them into a single string.
                params.add(new BasicNameValuePair("MasterIDs", masterIdsToRemove));
            }

            @Override
            protected String getRequestMethod() {
                return "DeleteRecentActivity";
            }

            @Override
            protected String getMockUrlPrefName() {
                // This mock preference name is shared with deleteAllRecentActivity.
                return "mock_delete_recent_activity";
            }
        };

        return executeWithRelogin(request);
    }


    @Override
    public EmptyResult deleteAllRecentActivity(final String recentActivityType) throws RemoteServiceException {

        final HttpGetRequest<EmptyResult> request = new HttpGetRequest<EmptyResult>() {
            @Override
            protected EmptyResult parseResultString(String resultString) throws Exception {
                return responseParser.parseEmptyResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                // Only the activity type is sent, with no id list, which is what separates this
                // call from deleteRecentActivity.
                params.add(new BasicNameValuePair("RecentActivityType", recentActivityType));
            }

            @Override
            protected String getRequestMethod() {
                return "DeleteAllRecentActivity";
            }

            @Override
            protected String getMockUrlPrefName() {
                // Same mock preference name as deleteRecentActivity.
                return "mock_delete_recent_activity";
            }
        };

        // Like the other recent-activity calls, this one is not synchronized and adds no
        // credentials of its own.
        return executeWithRelogin(request);
    }

    @Override
    public RegisterPrivateNumberResult registerPrivateNumber(final String number, final String countryCode) {
        final HttpGetRequest<RegisterPrivateNumberResult> request = new HttpGetRequest<RegisterPrivateNumberResult>() {
            @Override
            protected RegisterPrivateNumberResult parseResultString(String resultString) throws Exception {
                return responseParser.parsePrivateNumberResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                // The number goes under telephone, and the country code under the same iso31661
                // key that createAccount uses.
                params.add(new BasicNameValuePair("telephone", number));
                params.add(new BasicNameValuePair("iso31661", countryCode));
            }

            @Override
            protected String getRequestMethod() {
                return "RegisterTelephone";
            }

            @Override
            protected String getMockUrlPrefName() {
                // No mock preference name is supplied for this request, unlike the calls above.
                return null;
            }
        };
        // The result is parsed by parsePrivateNumberResult into a RegisterPrivateNumberResult.
        return executeWithRelogin(request);
    }

    @Override
    public ValidatePrivateNumberResult validatePrivateNumber(final String privateNumberId, final String accessCode)
            throws RemoteServiceException {

        final HttpGetRequest<ValidatePrivateNumberResult> request = new HttpGetRequest<ValidatePrivateNumberResult>() {
            @Override
            protected ValidatePrivateNumberResult parseResultString(String resultString) throws Exception {
                return responseParser.parseValidateNumberResult(resultString);
            }

            @Override
            protected void addParams(final List<NameValuePair> params) {
                // The record id goes under privateNumberRecord and the access code under AuthCode;
                // the names differ from the Java parameter names.
                params.add(new BasicNameValuePair("privateNumberRecord", privateNumberId));
                params.add(new BasicNameValuePair("AuthCode", accessCode));
            }

            @Override
            protected String getRequestMethod() {
                return "ValidateRegistration";
            }

            @Override
            protected String getMockUrlPrefName() {
                // As in registerPrivateNumber, no mock preference name is supplied here.
                return null;
            }
        };
        // This is the last of the six calls in this class that run through executeWithRelogin.
        return executeWithRelogin(request);
    }

}
