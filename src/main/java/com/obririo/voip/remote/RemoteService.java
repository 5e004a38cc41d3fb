package com.obririo.voip.remote;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obririo.voip.remote.results.ApptalkLineResult;
import com.obririo.voip.remote.results.ApptalkResult;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.GetBalanceResult;
import com.obririo.voip.remote.results.GetStoreProductsResult;
import com.obririo.voip.remote.results.LoginResult;
import com.obririo.voip.remote.results.MatchContactResult;
import com.obririo.voip.remote.results.MessagingConfigurationResult;
import com.obririo.voip.remote.results.ValidatePurchaseResult;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.XmlUtils;
import com.obririo.voip.utils.logging.PtLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for all calls to the servers. Each public call builds an anonymous Request that names the
 * method, adds its parameters and parses the reply. Most calls go through executeWithRelogin, so a
 * reply of INVALID_TOKEN or UNAUTHORIZED leads to a fresh login with the stored credentials and a
 * retry. Login, logout and the test calls are sent once, with no relogin.
 */
public abstract class RemoteService implements IRemoteService {

	// ///////////////////////////////////////////////////////////
	// Preferences Definitions
	// ///////////////////////////////////////////////////////////

	public static final String PREF_TARGET_URL = "target_url";
	public static final String PREF_USE_MOCK_URLS = "use_mock_urls";

	// ///////////////////////////////////////////////////////////
	// Other Definitions
	// ///////////////////////////////////////////////////////////

	private static final String TAG = RemoteService.class.getSimpleName();

	/**
	 * Upper bound on the loop in executeWithRelogin. With 5, a request is sent at most five times.
	 * Every failure that asks for a relogin is followed by a login, the fifth one included, and
	 * then the last exception is thrown.
	 */
	private static final int MAX_RELOGIN_TRIES = 5;
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout. A server that
	 * never answers can hold a call for about a minute in each phase.
	 */
	private static final int REQUEST_TIMEOUT = 60000;

	/**
	 * These parameter names are also registered as wildcard log filters in the static block, so
	 * they match in any request.
	 */
	private static final String SERVICE_USER_NAME_PARAM = "ServiceUserName";
	private static final String SERVICE_PASSWORD_PARAM = "ServicePassword";

	/**
	 * The credentials passed to login are kept so executeWithRelogin can log in again. A null
	 * username or password means there is no session to recover, as checked by wasLoggedIn.
	 */
	private String username;
	private String password;
	/**
	 * Holds the token passed to login, which is resent on every relogin.
	 */
	private String loginParameters;

	/**
	 * Read lazily from preferences by getTargetUrlPrefix and replaced by the ws_url action of a
	 * login result.
	 */
	private String targetUrlPrefix;

	protected SharedPreferences mPreferences;
	private ResponseParser responseParser = new ResponseParser();
	/**
	 * One store is shared by the client of every request, so cookies set by the login reply are
	 * sent on later calls. It is cleared at the start of each login.
	 */
	private final CookieStore cookieStore = new SimpleCookieStore();
	/**
	 * Created lazily by addHideLogFilter. Keys are request method names or response root tag
	 * names, and values are parameter or child element names.
	 */
	private static Map<String, Set<String>> sFieldsToHide;
	/**
	 * Names matched under any request or response, whatever the method or tag.
	 */
	private static Set<String> sWildcardedFieldsToHide;

	static {
		// Request-side entries are keyed by the value returned from getRequestMethod.
		addHideLogFilter("CallbackRegisteredPhone", "telephone");
		addHideLogFilter("GetInvitationText", "contactPhoneNumbers");
		addHideLogFilter("Login", "password");
		addHideLogFilter("Login", "token");
		addHideLogFilter("MatchContacts", "contactListCompressed");
		addHideLogFilter("RegisterEmail", "email");
		addHideLogFilter("RegisterTelephone", "telephone");
		addHideLogFilter("ValidateRegistration", "AuthCode");

		// Response-side entries are keyed by the root element tag of the reply, not the method
		// name. For example, MatchContacts2 is filtered under MatchContacts2Result.
		addHideLogFilter("LoginResult", "loggedInToken");
		addHideLogFilter("LoginResult", "parameters");
		addHideLogFilter("MessagingConfiguration", "apptalkID");
		addHideLogFilter("MessagingConfiguration", "password");
		addHideLogFilter("FetchMissedCallsResult", "missedCallsList");
		addHideLogFilter("FetchMissedPushedCallsResult", "callerName");
		addHideLogFilter("FetchMissedPushedCallsResult", "callerNumber");
		addHideLogFilter("FetchVoiceMailMessagesResult", "voiceMailMessagesList");
		addHideLogFilter("GetInvitationTextResult", "ResultMessage");
		addHideLogFilter("ValidateRegistrationResult", "AuthorizationCode");
		addHideLogFilter("MatchContacts2Result", "contactList");

		addWildcardedHideLogFilter(SERVICE_USER_NAME_PARAM);
		addWildcardedHideLogFilter(SERVICE_PASSWORD_PARAM);
	}

	// ///////////////////////////////////////////////////////////
	// Abstract methods
	// ///////////////////////////////////////////////////////////

	/**
	 * Implementing sub-classes are expected to override this method to specify
	 * the service username to be sent to the servers, as part of the requests
	 * being issued.
	 * 
	 * @return The service username which will be sent to the servers, as part
	 *         of the requests being issued
	 */
	protected abstract String getServiceUsername();

	/**
	 * Implementing sub-classes are expected to override this method to specify
	 * the service password to be sent to the servers, as part of the requests
	 * being issued.
	 * 
	 * @return The service password which will be sent to the servers, as part
	 *         of the requests being issued.
	 */
	protected abstract String getServicePassword();

	/**
	 * Implementing sub-classes are expected to override this method to specify
	 * the base URL of the host to which requests should be sent.
	 * 
	 * @return The base URL of the host to which requests should be sent.
	 */
	protected abstract String getApiHostUrl();

	/**
	 * Implementing sub-classes are expected to override this method to indicate
	 * whether they are running in debug mode.
	 * 
	 * @return {@code true} if debug features should be enabled (e.g. full
	 *         request/response logs); {@code false} if debug features should be
	 *         disabled/hidden (e.g. minimal request/response logs).
	 */
	protected abstract boolean isDebug();

	// ///////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link RemoteService} instance.
	 */
	protected RemoteService(SharedPreferences preferences) {
		mPreferences = preferences;
		responseParser = new ResponseParser();
	}

	// ///////////////////////////////////////////////////////////
	// Public methods
	// ///////////////////////////////////////////////////////////

	@Override
	public synchronized LoginResult login(String username, String password, String token)
			throws RemoteServiceException {
		// Cookies are dropped before a new login so the old session cookie is not sent with the
		// new credentials. The credentials are stored before sending, whether or not the login
		// succeeds.
		cookieStore.clear();
		this.username = username;
		this.password = password;
		this.loginParameters = token;

		LoginResult result = doLogin(username, password, token);

		// A non-empty ws_url action is persisted as the target prefix, and login runs again
		// through doRelogin. That clears cookies again and repeats this check on the new reply;
		// the result of the last login is returned.
		if (result.containsAction("ws_url")) {
			String newUrl = result.getActions().get("ws_url").getValue();

			if (!TextUtils.isEmpty(newUrl)) {
				setTargetUrlPrefix(newUrl);
				result = doRelogin();
			}
		}

		return result;
	}

	/**
	 * Sent once, not through executeWithRelogin, so an authentication failure here is thrown
	 * straight to the caller. It is protected so subclasses can replace how login is performed.
	 */
	protected LoginResult doLogin(final String username, final String password, final String token)
			throws RemoteServiceException {
		return new HttpGetRequest<LoginResult>() {

			@Override
			protected LoginResult parseResultString(String data) throws Exception {
				return responseParser.parseLoginResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("userName", username));
				nvps.add(new BasicNameValuePair("password", password));
				nvps.add(new BasicNameValuePair("token", token));

				addServiceAccessCredentials(nvps);
			}

			@Override
			protected String getRequestMethod() {
				return "Login";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_login_url";
			}
		}.execute();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized EmptyResult logout() throws RemoteServiceException {
		return new HttpGetRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				// reset runs only once the HTTP reply has come back. After that, wasLoggedIn is
				// false and later calls no longer attempt a relogin. The result is SUCCESS
				// whatever the body says.
				reset();
				return new EmptyResult("SUCCESS", "");
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
			}

			@Override
			protected String getRequestMethod() {
				return "Logout";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_login_url";
			}
		}.execute();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized ApptalkLineResult getApptalkAccountInfo() throws RemoteServiceException {
		return executeWithRelogin(new HttpGetRequest<ApptalkLineResult>() {
			@Override
			protected ApptalkLineResult parseResultString(String data) throws Exception {
				return responseParser.parseGetLinesResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
			}

			@Override
			protected String getRequestMethod() {
				return "GetLines";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_sip_lines_url";
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public synchronized MessagingConfigurationResult getMessagingConfiguration()
			throws RemoteServiceException {
		return executeWithRelogin(new HttpGetRequest<MessagingConfigurationResult>() {
			@Override
			protected MessagingConfigurationResult parseResultString(String data) throws Exception {
				return responseParser.parseGetMessageConfigurationResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
			}

			@Override
			protected String getRequestMethod() {
				return "GetMessagingConfiguration";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_sip_lines_url";
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public synchronized EmptyResult postLog(final String data) throws RemoteServiceException {
		return executeWithRelogin(new HttpPostRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				return responseParser.parseEmptyResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("data", data));
			}

			@Override
			protected String getRequestMethod() {
				return "PostLog";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_post_log";
			}

			@Override
			protected void logFilteredRequest(List<NameValuePair> nvps) {
			}
		});
	}

	@Override
	public synchronized GetBalanceResult getBalance() throws RemoteServiceException {
		return executeWithRelogin(new HttpGetRequest<GetBalanceResult>() {

			@Override
			protected GetBalanceResult parseResultString(String data) throws Exception {
				return responseParser.parseGetBalanceResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
			}

			@Override
			protected String getRequestMethod() {
				return "GetBalance";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_validate_reg_url";
			}

		});
	}

	/** {@inheritDoc} */
	@Override
	public synchronized EmptyResult getPurchaseAllowed() throws RemoteServiceException {
		return executeWithRelogin(new HttpGetRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				return responseParser.parseEmptyResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
			}

			@Override
			protected String getRequestMethod() {
				return "GetPurchaseAllowed";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_get_purchase_allowed";
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public synchronized GetStoreProductsResult getStoreProducts() throws RemoteServiceException {
		return executeWithRelogin(new HttpGetRequest<GetStoreProductsResult>() {
			@Override
			protected GetStoreProductsResult parseResultString(String data) throws Exception {
				return responseParser.parseGetStoreProductsResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("StoreType", "android"));
			}

			@Override
			protected String getRequestMethod() {
				return "GetStoreProducts";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_get_store_products_url";
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public synchronized ValidatePurchaseResult validatePurchaseGooglePlay(
			final String transactionReceipt, final String signature) throws RemoteServiceException {
		return executeWithRelogin(new HttpGetRequest<ValidatePurchaseResult>() {
			@Override
			protected ValidatePurchaseResult parseResultString(String data) throws Exception {
				return responseParser.parseValidatePurchaseResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("transactionReceipt", transactionReceipt));
				nvps.add(new BasicNameValuePair("signature", signature));
			}

			@Override
			protected String getRequestMethod() {
				return "ValidatePurchaseGooglePlay";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_validate_purchase";
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public synchronized MatchContactResult matchContacts(final String contactList,
			final String clientTimestamp, final boolean encode) throws RemoteServiceException {
		return executeWithRelogin(new HttpPostRequest<MatchContactResult>() {
			@Override
			protected MatchContactResult parseResultString(String data) throws Exception {
				return responseParser.parseMatchContacts(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("contactList", contactList));
				nvps.add(new BasicNameValuePair("clientTimestamp", clientTimestamp));
				nvps.add(new BasicNameValuePair("compressContactList", Boolean.toString(encode)));
			}

			@Override
			protected String getRequestMethod() {
				return "MatchContacts2";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_match_contacts_url";
			}

			// MatchContacts2 replies keep their fields one level deeper. Logging uses the
			// MatchContacts2Result child as the root so its tag matches the hide filter key.
			@Override
			protected Element getResponseRootElement(String data) throws Exception {
				Element elem = XmlUtils.parseXml(data);
				elem = XmlUtils.getChildElement(elem, "MatchContacts2Result");
				return elem;
			}
		});
	}

	@Override
	public synchronized EmptyResult callbackRegisteredPhone(String telephone, String country)
			throws RemoteServiceException {

		// Captured by the anonymous request below, which can only use final locals.
		final String telephone_ = telephone;
		final String region = country;
		return executeWithRelogin(new HttpGetRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				return responseParser.parseEmptyResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("telephone", telephone_));
				nvps.add(new BasicNameValuePair("iso31661", region));
			}

			@Override
			protected String getRequestMethod() {
				return "CallbackRegisteredPhone";
			}

			@Override
			protected String getMockUrlPrefName() {
				return "mock_callback_reg_url";
			}
		});
	}

	/**
	 * Test calls are sent once, with no relogin.
	 */
	@Override
	public synchronized EmptyResult test1(final int arg) throws RemoteServiceException {
		return new HttpGetRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				return responseParser.parseTestResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				nvps.add(new BasicNameValuePair("value", Integer.toString(arg)));
			}

			@Override
			protected String getRequestMethod() {
				return "Test_Test1";
			}

			@Override
			protected String getMockUrlPrefName() {
				return null;
			}
		}.execute();
	}

	@Override
	public synchronized EmptyResult testSendGCMNotificationToToken(final String gcmToken,
			final String message) throws RemoteServiceException {
		return new HttpGetRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				return responseParser.parseEmptyResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				addServiceAccessCredentials(nvps);
				nvps.add(new BasicNameValuePair("deviceToken", gcmToken));
				nvps.add(new BasicNameValuePair("message", message));
			}

			@Override
			protected String getRequestMethod() {
				return "Test_SendGCMToToken";
			}

			@Override
			protected String getMockUrlPrefName() {
				return null;
			}
		}.execute();
	}

	@Override
	public synchronized EmptyResult testSendGCMNotificationToUser(final String userName, final String message)
			throws RemoteServiceException {
		return new HttpGetRequest<EmptyResult>() {
			@Override
			protected EmptyResult parseResultString(String data) throws Exception {
				return responseParser.parseEmptyResult(data);
			}

			@Override
			protected void addParams(List<NameValuePair> nvps) {
				addServiceAccessCredentials(nvps);
				nvps.add(new BasicNameValuePair("userName", userName));
				nvps.add(new BasicNameValuePair("message", message));
			}

			@Override
			protected String getRequestMethod() {
				return "Test_SendGCMToUser";
			}

			@Override
			protected String getMockUrlPrefName() {
				return null;
			}
		}.execute();
	}

	// ///////////////////////////////////////////////////////////
	// Protected methods
	// ///////////////////////////////////////////////////////////

	/** {@inheritDoc} */
	public synchronized void reset() {
		// Only the credentials are cleared. The token, cookies and target prefix stay as they are,
		// but wasLoggedIn now returns false.
		username = null;
		password = null;
	}

	// ///////////////////////////////////////////////////////////
	// Private methods
	// ///////////////////////////////////////////////////////////

	/**
	 * Executes the provided request, attempting to re-login to the servers, if
	 * the response returned for the request indicates it was due to an invalid
	 * authentication token / lack of an authenticated session.
	 * 
	 * @param request
	 *            A {@code Request} object specifying the request to be sent
	 *            out.
	 * 
	 * @return A {@link ApptalkResult} object encapsulating the result returned
	 *         by the servers.
	 * 
	 * @throws RemoteServiceException
	 *             If an error occurs and the request cannot be completed
	 *             successfully.
	 */
	protected <T extends ApptalkResult> T executeWithRelogin(Request<T> request)
			throws RemoteServiceException {
		// Every pass of the loop either returns, throws or sets this, so it is non-null by the
		// time the final throw is reached.
		RemoteServiceException lastException = null;

		for (int i = 0; i < MAX_RELOGIN_TRIES; i++) {
			try {
				return request.execute();
			} catch (RemoteServiceException e) {
				lastException = e;

				// A relogin happens only when both credentials from an earlier login are kept and
				// the result code asks for it. Every other failure propagates at once.
				boolean canRetryAuthentication = wasLoggedIn();

				if (canRetryAuthentication && isReloginRequired(e.getResultCode())) {
					PtLog.debug(TAG, e);
					// login is synchronized on this object, which the calling public method
					// already holds; Java locks are reentrant. An exception from login escapes and
					// ends the retries.
					login(username, password, loginParameters);
				} else {
					throw e;
				}
			}
		}
		throw lastException;
	}

	private LoginResult doRelogin() throws RemoteServiceException {
		return login(username, password, loginParameters);
	}

	/**
	 * Checks whether some user was logged in previously.
	 * 
	 * @return {@code true} if some user was logged in previously; {@code false}
	 *         otherwise.
	 */
	private boolean wasLoggedIn() {
		return username != null && password != null;
	}

	/**
	 * Exact, case-sensitive match. A null code never requires a relogin.
	 */
	private static boolean isReloginRequired(String resultCode) {
		return "INVALID_TOKEN".equals(resultCode)
				|| "UNAUTHORIZED".equals(resultCode);
	}

	/**
	 * Turns a parsed non-success result into an exception that carries its code, so
	 * executeWithRelogin can decide whether to log in again.
	 */
	private void ensureSuccess(ApptalkResult result) throws RemoteServiceException {
		if (!result.isSuccess()) {
			throw new RemoteServiceException(result.getResultCode(), result.getResultMessage());
		}
	}

	/**
	 * Only https on port 443 is registered. A URL with any other scheme fails inside execute and
	 * surfaces as UNKNOWN_EXCEPTION. It is protected so subclasses can supply their own registry.
	 */
	protected SchemeRegistry configureRegistry() {
		SchemeRegistry registry = new SchemeRegistry();

		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		return registry;
	}

	/**
	 * The preference is read only while the field is null, and getApiHostUrl is the default. An
	 * empty stored value is cached as is, and each call then falls back to getApiHostUrl.
	 */
	private String getTargetUrlPrefix() {
		if (targetUrlPrefix == null) {
			targetUrlPrefix = mPreferences.getString(PREF_TARGET_URL, getApiHostUrl());
		}
		return TextUtils.isEmpty(targetUrlPrefix) ? getApiHostUrl() : targetUrlPrefix;
	}

	/**
	 * commit writes synchronously, so the new prefix is on disk before the field changes and
	 * survives a restart.
	 */
	private void setTargetUrlPrefix(String newUrl) {
		mPreferences.edit().putString(PREF_TARGET_URL, newUrl).commit();
		this.targetUrlPrefix = newUrl;
	}

	/**
	 * Protected and static so subclasses can add filters from their own static initializers.
	 * Adding the same pair twice has no further effect.
	 */
	protected static void addHideLogFilter(String requestName, String childToHide) {
		if (sFieldsToHide == null) {
			sFieldsToHide = new HashMap<String, Set<String>>();
		}
		Set<String> children = sFieldsToHide.get(requestName);
		if (children == null) {
			children = new HashSet<String>();
			sFieldsToHide.put(requestName, children);
		}

		children.add(childToHide);
	}

	protected static void addWildcardedHideLogFilter(String elementToHide) {
		if (sWildcardedFieldsToHide == null) {
			sWildcardedFieldsToHide = new HashSet<String>();
		}
		sWildcardedFieldsToHide.add(elementToHide);
	}

	// ///////////////////////////////////////////////////////////
	// Inner classes
	// ///////////////////////////////////////////////////////////

	protected abstract class Request<RESULT extends ApptalkResult> {
		/**
		 * Each call builds its own client over a single-connection manager and shuts it down in
		 * finally. Only the cookie store carries state between calls.
		 */
		public RESULT execute() throws RemoteServiceException {
			// This first client only supplies default parameters for the client that actually
			// sends the request, which uses the https registry.
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			SchemeRegistry registry = configureRegistry();

			SingleClientConnManager mgr = new SingleClientConnManager(
					defaultHttpClient.getParams(), registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, defaultHttpClient.getParams());
			HttpParams params = httpClient.getParams();
			httpClient.setCookieStore(cookieStore);
			HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
			HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT);

			RESULT result = null;

			// Catch order matters. RemoteServiceException is rethrown unchanged so its result code
			// reaches executeWithRelogin; otherwise the final catch-all would wrap it as
			// UNKNOWN_EXCEPTION. A non-2xx status from BasicResponseHandler arrives as
			// HttpResponseException.
			try {
				result = sendRequest(httpClient);
				ensureSuccess(result);
			} catch (RemoteServiceException e) {
				throw e;
			} catch (HttpResponseException e) {
				// The server is unable to process our request
				throw new RemoteServiceException("UNRECOGNIZED_SERVER_FAILURE", e);
			} catch (NoHttpResponseException e) {
				// The server could not be reached or it failed to respond.
				throw new RemoteServiceException("UNRECOGNIZED_COMMUNICATION_FAILURE", e);
			} catch (ConnectTimeoutException e) {
				// The server could not be reached.
				throw new RemoteServiceException("UNRECOGNIZED_COMMUNICATION_FAILURE", e);
			} catch (Exception e) {
				// Unknown exception
				throw new RemoteServiceException("UNKNOWN_EXCEPTION", e);
			} finally {
				// Shutdown the connection manager
				httpClient.getConnectionManager().shutdown();
			}

			// Only reached when sendRequest returned and ensureSuccess passed.
			return result;
		}

		/**
		 * Sends the request to the servers and returns the response encoded as
		 * an object of the class defined by this request's containing class.
		 * 
		 * @param client
		 *            The HTTP client through which the request should be sent
		 * @return A RESULT instance which encapsulates the result of the
		 *         request
		 * @throws Exception
		 *             The request could not be fulfilled successfully.
		 */
		protected abstract RESULT sendRequest(HttpClient client) throws Exception;

		/**
		 * Parses the provided raw response data string, generating the method's
		 * response encoded as an object of the class defined by this request's
		 * containing class.
		 * 
		 * @param data
		 *            A {@code String} encapsulating the response to be parsed.
		 * 
		 * @return A RESULT instance which encapsulates the result of the method
		 *         call.
		 * 
		 * @throws Exception
		 *             The response data string could not be parsed successfully.
		 */
		protected abstract RESULT parseResultString(String data) throws Exception;

		/**
		 * Returns the name of this method's request (e.g. Login).
		 * 
		 * @return This method's request name.
		 */
		protected abstract String getRequestMethod();

		/**
		 * Returns the name of preference that holds the URL that is expected to
		 * be used when communicating with a mock servers installation.
		 * 
		 * @return The name of preference which holds the mock URL to be used
		 *         when communicating with a mock servers installation.
		 */
		protected abstract String getMockUrlPrefName();

		/**
		 * Adds all the required parameters for this method to the provided
		 * {@link List} of {@code NameValuePair}.
		 * 
		 * @param nvps
		 *            The {@link List} of {@code NameValuePair} to which
		 *            parameters should be added.
		 */
		protected abstract void addParams(List<NameValuePair> nvps);

		/**
		 * Adds the servers credentials (e.g. username/password used to grant
		 * access to servers) to the provided {@link List} of
		 * {@code NameValuePair}.
		 * 
		 * @param nvps
		 *            The {@link List} of {@code NameValuePair} to which the
		 *            servers credentials should be added.
		 */
		protected void addServiceAccessCredentials(List<NameValuePair> nvps) {
			nvps.add(new BasicNameValuePair(SERVICE_USER_NAME_PARAM, getServiceUsername()));
			nvps.add(new BasicNameValuePair(SERVICE_PASSWORD_PARAM, getServicePassword()));
		}

		/**
		 * Logs this request. If the application is not running in debug mode,
		 * the request arguments will be filtered out as necessary.
		 * 
		 * @param nvps
		 *            The list of arguments which correspond to the HTTP request
		 *            being logged.
		 * 
		 * @see #isDebug()
		 */
		protected void logFilteredRequest(List<NameValuePair> nvps) {
			if (isDebug()) {
				try {
					Set<String> fieldsToHide = sFieldsToHide.get(getRequestMethod());
					if (fieldsToHide == null) {
						fieldsToHide = Collections.emptySet();
					}

					StringBuilder sb = new StringBuilder();
					sb.append("\n<").append(getRequestMethod()).append(">\n");

					for (NameValuePair nvp : nvps) {
						String key = nvp.getName();
						String value = nvp.getValue();
						boolean hideValue = fieldsToHide.contains(key);
						hideValue |= sWildcardedFieldsToHide.contains(key);
						hideValue &= !isDebug();

						if (hideValue) {
							value = "******";
						}
						sb.append("  <").append(nvp.getName()).append(">").append(value)
								.append("<").append(nvp.getName()).append("/>\n");
					}
					sb.append("<").append(getRequestMethod()).append("/>");

					PtLog.debug(TAG, sb.toString());
				} catch (Throwable t) {
					PtLog.error(TAG, "Failed to log request ", t);
				}
			}
		}

		/**
		 * Logs the provided raw result string. If the application is not
		 * running in debug mode, the result string might be filtered as
		 * necessary.
		 * <p>
		 * This default implementation parses the XML raw data, and logs each
		 * node including its name and contained value. Subclasses are encouraged
		 * to override this method so as to provide more readable, custom logs.
		 * 
		 * @param data
		 *            The raw data string to be logged.
		 * 
		 * @see #isDebug()
		 */
		protected void logFilteredResult(String data) {
			if (isDebug()) {
				// A null or empty body is logged as EMPTY.
				if (Strings.isEmpty(data)) {
					PtLog.debug(TAG, "\nEMPTY");
				} else {
					try {
						Element root = getResponseRootElement(data);
						if (root == null) {
							PtLog.debug(TAG, "Unparsable response");
						} else {
							NodeList children = root.getChildNodes();
							// A root element with no children is not logged at all.
							if (children == null || children.getLength() == 0) {
								return;
							}

							Set<String> fieldsToHide = sFieldsToHide.get(root.getTagName());
							if (fieldsToHide == null) {
								fieldsToHide = Collections.emptySet();
							}

							StringBuilder sb = new StringBuilder();
							sb.append("\n<").append(root.getTagName()).append(">\n");

							for (int i = 0; i < children.getLength(); ++i) {
								Node node = children.item(i);
								// Text and whitespace nodes between elements are skipped, so only
								// element children with their text content are listed.
								if (node.getNodeType() != Node.ELEMENT_NODE) {
									continue;
								}

								Element elem = (Element) node;
								String key = XmlUtils.getElementName(elem);
								boolean hideValue = fieldsToHide.contains(key);
								hideValue |= sWildcardedFieldsToHide.contains(key);
								hideValue &= !isDebug();
								String value = hideValue ? "******" : elem.getTextContent();

								sb.append("  <").append(key).append(">").append(value).append("<")
										.append(key).append("/>\n");
							}
							sb.append("<").append(root.getTagName()).append("/>");

							PtLog.debug(TAG, sb.toString());
						}
					} catch (Exception ignore) {
						PtLog.error(TAG, "Failed to log response", ignore);
					}
				}
			}
		}

		/**
		 * The default is the document root. Subclasses override this when the fields sit under a
		 * nested element.
		 */
		protected Element getResponseRootElement(String data) throws Exception {
			return XmlUtils.parseXml(data);
		}
	}

	public abstract class HttpGetRequest<RESULT extends ApptalkResult> extends Request<RESULT> {

		@Override
		public RESULT sendRequest(HttpClient client) throws Exception {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			addParams(nvps);

			String url = getRequestUrl(nvps);
			HttpGet httpget = new HttpGet(url);

			// The request is logged before sending, and the reply before parsing, so a body that
			// fails to parse still appears in the log.
			logFilteredRequest(nvps);

			BasicResponseHandler handler = new BasicResponseHandler();
			String data = client.execute(httpget, handler);
			logFilteredResult(data);

			return parseResultString(data);
		}

		/**
		 * The GET URL is built from the target prefix and the method name, or taken from the mock
		 * URL preference when mock URLs are on. Values are URL-encoded as
		 * UTF-8, but names are not. For example, Test_Test1 with value 5 gives
		 * host/Test_Test1?value=5, and a call with no parameters gets no "?".
		 */
		private String getRequestUrl(List<NameValuePair> nvps) throws UnsupportedEncodingException {
			String url = getTargetUrlPrefix() + "/" + getRequestMethod();
			if (mPreferences.getBoolean(PREF_USE_MOCK_URLS, false)) {
				url = mPreferences.getString(getMockUrlPrefName(), url);
			}
			StringBuilder sb = new StringBuilder(url);

			if (!nvps.isEmpty()) {
				sb.append("?");
			}
			for (int i = 0; i < nvps.size(); i++) {
				NameValuePair nvp = nvps.get(i);
				sb.append(nvp.getName()).append("=").append(encodeUrl(nvp.getValue()));
				if (i < nvps.size() - 1) {
					sb.append("&");
				}
			}
			return sb.toString();
		}

		private String encodeUrl(String url) throws UnsupportedEncodingException {
			// URLEncoder turns a space into "+" and a non-ASCII character into %XX bytes of its
			// UTF-8 form.
			url = URLEncoder.encode(url, "UTF-8");
			return url;
		}

	}

	public abstract class HttpPostRequest<RESULT extends ApptalkResult> extends Request<RESULT> {

		@Override
		public RESULT sendRequest(HttpClient client) throws Exception {
			// Parameters go as a JSON body, and the reply is still expected as XML, the same as
			// for GET requests.
			HttpPost postReq = new HttpPost(getRequestUrl());
			postReq.setHeader("Content-type", "application/json");
			postReq.setHeader("Accept", "text/xml");

			JSONObject jsonObject = new JSONObject();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			addParams(nvps);
			// JSONObject keeps one value per name, so a repeated name keeps the last value, and a
			// null value leaves the name out.
			for (NameValuePair nvp : nvps) {
				jsonObject.put(nvp.getName(), nvp.getValue());
			}

			// The charset is given explicitly because StringEntity otherwise encodes as ISO-8859-1
			// and would mangle non-ASCII text.
			StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

			postReq.setEntity(entity);

			BasicResponseHandler handler = new BasicResponseHandler();
			String data = client.execute(postReq, handler);
			logFilteredResult(data);

			return parseResultString(data);
		}

		private String getRequestUrl() {
			String targetPrefix = getTargetUrlPrefix();
			String url = targetPrefix + "/" + getRequestMethod();

			// When mock URLs are on, the per-request preference replaces the URL. If that
			// preference is missing, the real URL is kept.
			boolean useMockUrls = mPreferences.getBoolean(PREF_USE_MOCK_URLS, false);

			if (useMockUrls) {
				url = mPreferences.getString(getMockUrlPrefName(), url);
			}

			return url;
		}

	}

	/**
	 * In-memory cookie list shared by all requests. Callers get a read-only view, and only login
	 * clears it.
	 */
	static class SimpleCookieStore implements CookieStore {
		private List<Cookie> cookies = new ArrayList<Cookie>();

		@Override
		public void addCookie(Cookie cookie) {
			CookieIdentityComparator identity = new CookieIdentityComparator();
			for (int i = cookies.size() - 1; i >= 0; i--) {
				if (identity.compare(cookies.get(i), cookie) == 0) {
					cookies.remove(i);
				}
			}
			cookies.add(cookie);
		}

		@Override
		public List<Cookie> getCookies() {
			return Collections.unmodifiableList(cookies);
		}

		@Override
		public boolean clearExpired(Date date) {
			return false;
		}

		@Override
		public void clear() {
			cookies.clear();
		}
	}
}
