/*
 * Wraps an internal engine object in a public bean with a getter and setter for each setting:
 * request, authentication, query, entry, schema, XPath, SSL and proxy options. Each getter reads
 * the engine directly, and each setter hands the value on, rethrowing any eB it raises as
 * ElvoVoException. The action methods run a license check once per instance before they call the
 * engine. The fire methods turn arguments into event objects for one optional listener and send
 * any exception that listener throws back to its error handler and to the engine.
 */
package elvovo;

import XcoreXipworkssslX90X5522.ac;
import XcoreXipworkssslX90X5522.bT;
import XcoreXipworkssslX90X5522.eB;
import XcoreXipworkssslX90X5522.eH;
import XcoreXipworkssslX90X5522.eU;
import XcoreXipworkssslX90X5522.fO;
import XcoreXipworkssslX90X5522.fz;
import XcoreXipworkssslX90X5522.gx;
import XcoreXipworkssslX90X5522.hc;
import XcoreXipworkssslX90X5522.is;
import XcoreXipworkssslX90X5522.l;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class Odatas implements eU, Serializable {
	/**
	 * Returns the shared about text, and the value is the same for every instance.
	 */
	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}

	/**
	 * Ignores its argument, so the about text cannot be changed per instance.
	 */
	public void setAbout(String aValue) {
	}


	/**
	 * Authentication scheme codes passed to setAuthScheme and returned by getAuthScheme; the
	 * constructor starts the engine at 0, which is authBasic.
	 */
	public static final int authBasic = 0;
	public static final int authDigest = 1;
	public static final int authProprietary = 2;
	public static final int authNone = 3;
	public static final int authNtlm = 4;
	public static final int authNegotiate = 5;
	public static final int authOAuth = 6;


	private transient String cachedValue = null;


	/**
	 * The only store of settings and results; nearly every public member reads or writes through
	 * it, and it is left null only when its constructor fails.
	 */
	private eH engine = null;


    /**
     * Holds at most one listener; transient, so a deserialized instance has no listener until one
     * is added again.
     */
    private transient OdatasEventListener eventListener = null;
	/**
	 * A null or empty value makes getRuntimeLicense ask the machine-key check for a value instead.
	 */
	private String runtimeLicense = null;


	/**
	 * Once set to true, checkLicense is skipped on every later action call; it stays false while
	 * the check keeps failing and rethrowing.
	 */
	private boolean evaluationShown = false;
	/**
	 * Used only to build the evaluation dialog; checkLicense clears it after the first check, so a
	 * dialog can appear once at most.
	 */
	private Context context;

	/**
	 * Every other constructor delegates here, passing null for the values it lacks; a null context
	 * makes a failed license check throw instead of showing a dialog.
	 */
	public Odatas(Context context, String rtlic) {
		runtimeLicense = rtlic;
		this.context = context;

		try {
			// The instance passes itself in both argument positions, so the engine holds a
			// reference back to this wrapper.
			engine = new eH(this, this);
			engine.A = true;

			// Tells the engine whether the constructing thread has a Looper; the same test decides
			// in showDialog whether a temporary looper is needed.
			engine.f(Looper.myLooper() == null ? false : true);
			// Applies the defaults through the same engine calls the setters use: empty
			// authorization, scheme 0 (authBasic), empty password, timeout 60, empty user and
			// empty XPath. If one of these calls raises eB, the calls after it are skipped and the
			// error is swallowed.
			engine.ag("");
			engine.p(0);
			engine.af("");
			engine.e_(60);
			engine.ae("");
			engine.q("");
		} catch (eB ex) {
		}
			// Runs after the try block, so the flag is lowered whether or not a default failed.
			engine.A = false;

	}

	public Odatas() { 
		this(null, null);
	}

	public Odatas(Context context) { 
		this(context, null);
	}

	public Odatas(String rtlic) { 
		this(null, rtlic);
	}

	public String getAuthorization() {
		return engine.aM();
	}

	/**
	 * Authorization and the other plain setters share one pattern: pass the value straight to the
	 * engine and rethrow any eB as ElvoVoException, with no checking done here.
	 */
	public void setAuthorization(String authorization) throws ElvoVoException {
		try {
			engine.ag(authorization);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public int getAuthScheme() {
		return engine.aP();
	}

	public void setAuthScheme(int authScheme) throws ElvoVoException {
		try {
			engine.p(authScheme);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Object getters such as this one return a new wrapper on each call around the engine's
	 * current object, or null when the engine has none.
	 */
	public AtomChannel getChannel() {
		fz value = engine.c();
		return value != null ? new AtomChannel(value) : null;
	}


	public void setChannel(AtomChannel value) throws ElvoVoException {
		try {
			// Object setters unwrap through a() and pass null through, so a null argument reaches
			// the engine as null.
			engine.a(value != null ? value.a() : null);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Collection getters build a new list view on each call; cookies, entry links and entry
	 * properties pass false as the second argument, while parsed headers and the XPath attribute
	 * and child lists pass true.
	 */
	public HTTPCookieList getCookies() {
		return new HTTPCookieList(engine.bb(), false);
	}

	public String getEntryAuthor() {
		return engine.e();
	}

	public void setEntryAuthor(String entryAuthor) throws ElvoVoException {
		try {
			engine.d(entryAuthor);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public int getEntryCount() {
		return engine.f();
	}

	public String getEntryETag() {
		return engine.i_();
	}

	public void setEntryETag(String entryETag) throws ElvoVoException {
		try {
			engine.c_(entryETag);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getEntryId() {
		return engine.d();
	}

	public void setEntryId(String entryId) throws ElvoVoException {
		try {
			engine.c(entryId);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public int getEntryIndex() {
		return engine.i();
	}

	public void setEntryIndex(int entryIndex) throws ElvoVoException {
		try {
			engine.b(entryIndex);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public ODataEntryLinkList getEntryLinks() {
		return new ODataEntryLinkList(engine.j(), false);
	}

	public ODataEntryPropertyList getEntryProperties() {
		return new ODataEntryPropertyList(engine.k(), false);
	}

	public String getEntrySummary() {
		return engine.l();
	}

	public void setEntrySummary(String entrySummary) throws ElvoVoException {
		try {
			engine.d_(entrySummary);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getEntryTitle() {
		return engine.m();
	}

	public void setEntryTitle(String entryTitle) throws ElvoVoException {
		try {
			engine.e_(entryTitle);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getEntryUpdated() {
		return engine.n();
	}

	public String getEntryXML() {
		return engine.o();
	}

	public void setEntryXML(String entryXML) throws ElvoVoException {
		try {
			engine.h(entryXML);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public Firewall getFirewall() {
		gx value = engine.cg();
		return value != null ? new Firewall(value) : null;
	}


	public void setFirewall(Firewall value) throws ElvoVoException {
		try {
			engine.a(value != null ? value.a() : null);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public boolean isIdle() {
		return engine.aB();
	}

	public String getLocalHost() {
		return engine.e_();
	}

	public void setLocalHost(String localHost) throws ElvoVoException {
		try {
			engine.a_(localHost);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getOtherHeaders() {
		return engine.g_();
	}

	public void setOtherHeaders(String otherHeaders) throws ElvoVoException {
		try {
			engine.a(otherHeaders);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getOtherQueryOptions() {
		return engine.p();
	}

	public void setOtherQueryOptions(String otherQueryOptions) throws ElvoVoException {
		try {
			engine.i(otherQueryOptions);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public HeaderList getParsedHeaders() {
		return new HeaderList(engine.bc(), true);
	}

	public String getPassword() {
		return engine.aO();
	}

	public void setPassword(String password) throws ElvoVoException {
		try {
			engine.af(password);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public Proxy getProxy() {
		bT value = engine.aG();
		return value != null ? new Proxy(value) : null;
	}


	public void setProxy(Proxy value) throws ElvoVoException {
		try {
			engine.a(value != null ? value.a() : null);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getQueryFilter() {
		return engine.q();
	}

	public void setQueryFilter(String queryFilter) throws ElvoVoException {
		try {
			engine.j(queryFilter);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getQueryOrderBy() {
		return engine.r();
	}

	public void setQueryOrderBy(String queryOrderBy) throws ElvoVoException {
		try {
			engine.k(queryOrderBy);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getQuerySelect() {
		return engine.s();
	}

	public void setQuerySelect(String querySelect) throws ElvoVoException {
		try {
			engine.l(querySelect);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getQuerySkip() {
		return engine.t();
	}

	public void setQuerySkip(String querySkip) throws ElvoVoException {
		try {
			engine.m(querySkip);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getQuerySkipToken() {
		return engine.b();
	}

	public void setQuerySkipToken(String querySkipToken) throws ElvoVoException {
		try {
			engine.b_(querySkipToken);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getQueryTop() {
		return engine.u();
	}

	public void setQueryTop(String queryTop) throws ElvoVoException {
		try {
			engine.n(queryTop);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getResourcePath() {
		return engine.v();
	}

	public void setResourcePath(String resourcePath) throws ElvoVoException {
		try {
			engine.o(resourcePath);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public ODataSchemaAssociation getSchemaAssociation() {
		is value = engine.w();
		return value != null ? new ODataSchemaAssociation(value) : null;
	}

	public int getSchemaAssociationCount() {
		return engine.x();
	}

	public int getSchemaAssociationIndex() {
		return engine.z();
	}

	public void setSchemaAssociationIndex(int schemaAssociationIndex) throws ElvoVoException {
		try {
			engine.g_(schemaAssociationIndex);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public ODataSchemaEntity getSchemaEntity() {
		fO value = engine.A();
		return value != null ? new ODataSchemaEntity(value) : null;
	}


	public int getSchemaEntityCount() {
		return engine.B();
	}

	public int getSchemaEntityIndex() {
		return engine.C();
	}

	public void setSchemaEntityIndex(int schemaEntityIndex) throws ElvoVoException {
		try {
			engine.d(schemaEntityIndex);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Returns the engine's array as is, with no copy taken here.
	 */
	public String[] getSchemaKeys() {
		return engine.E();
	}


	public ODataSchemaProperty getSchemaProperty() {
		l value = engine.F();
		return value != null ? new ODataSchemaProperty(value) : null;
	}


	public int getSchemaPropertyCount() {
		return engine.G();
	}

	public int getSchemaPropertyIndex() {
		return engine.H();
	}

	public void setSchemaPropertyIndex(int schemaPropertyIndex) throws ElvoVoException {
		try {
			engine.e(schemaPropertyIndex);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public ODataSchemaProperty getSchemaTypeField() {
		l value = engine.J();
		return value != null ? new ODataSchemaProperty(value) : null;
	}


	public int getSchemaTypeFieldCount() {
		return engine.N();
	}

	public int getSchemaTypeFieldIndex() {
		return engine.X();
	}

	public void setSchemaTypeFieldIndex(int schemaTypeFieldIndex) throws ElvoVoException {
		try {
			engine.h_(schemaTypeFieldIndex);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getServiceRootURI() {
		return engine.Y();
	}

	public void setServiceRootURI(String serviceRootURI) throws ElvoVoException {
		try {
			engine.p(serviceRootURI);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public Certificate getSSLAcceptServerCert() {
		hc value = engine.ca();
		return value != null ? new Certificate(value) : null;
	}


	public void setSSLAcceptServerCert(Certificate value) throws ElvoVoException {
		try {
			engine.a(value != null ? value.a() : null);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public Certificate getSSLCert() {
		hc value = engine.cb();
		return value != null ? new Certificate(value) : null;
	}


	public void setSSLCert(Certificate value) throws ElvoVoException {
		try {
			engine.b(value != null ? value.a() : null);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public Certificate getSSLServerCert() {
		hc value = engine.bZ();
		return value != null ? new Certificate(value) : null;
	}

	/**
	 * Shares its engine state with the constructor, which sets this value to 60.
	 */
	public int getTimeout() {
		return engine.bt();
	}

	public void setTimeout(int timeout) throws ElvoVoException {
		try {
			engine.e_(timeout);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Returns whatever byte array the engine holds, with no copy or null check here.
	 */
	public byte[] getTransferredData() {
		return engine.be();
	}


	public String getUser() {
		return engine.aN();
	}

	public void setUser(String user) throws ElvoVoException {
		try {
			engine.ae(user);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public XMLAttributeList getXAttributes() {
		return new XMLAttributeList(engine.Z(), true);
	}


	public XMLElementList getXChildren() {
		return new XMLElementList(engine.aa(), true);
	}


	public String getXElement() {
		return engine.ab();
	}

	public String getXNamespace() {
		return engine.ac();
	}

	public String getXParent() {
		return engine.ad();
	}

	public String getXPath() {
		return engine.ae();
	}

	public void setXPath(String xPath) throws ElvoVoException {
		try {
			engine.q(xPath);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public String getXPrefix() {
		return engine.af();
	}

	public String getXSubTree() {
		return engine.ag();
	}


	public String getXText() {
		return engine.ah();
	}




	/**
	 * Returns a stored non-empty license at once; otherwise it asks the machine-key check and
	 * stores whatever that check returns.
	 */
	public String getRuntimeLicense() {
		if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
		try {
			runtimeLicense = ac.checkMachineKey(81, Odatas.class, new int[1]);
		} 
		catch (Exception e) { }
		// Callers never get null; a missing value comes back as an empty string.
		if (runtimeLicense == null) return "";
		return runtimeLicense;
	}
	public void setRuntimeLicense(String runtimeLicense) {
		if (runtimeLicense != null && runtimeLicense.length() > 0) this.runtimeLicense = runtimeLicense;
		if ("-".equals(runtimeLicense)) this.runtimeLicense = null;
	}

	/**
	 * Checks the runtime key against the stored license; it is reached only through the action
	 * methods, and only while evaluationShown is false.
	 */
	private void checkLicense() {
		try {
			ac.checkRuntimeKey(81, Odatas.class, runtimeLicense);
		} catch (RuntimeException ex) {
			Log.e("IP*Works! SSL V9", ex.getMessage());

			// Without a context no dialog can be built, so the failure goes to the caller;
			// evaluationShown stays false and the next action call checks again.
			if (context == null) {
				throw ex;
			} 

			String tmp = "IP*Works! SSL V9 (Odatas component).\r\n";
			tmp += "This application uses an evaluation version of the component. ";
			tmp += "You may test it for a period of 30 days as specified in the Licensing ";
			tmp += "Agreement.  Further use requires a license.  For more information, ";
			tmp += "please visit www.vendor.example.";

			showDialog(tmp);

			// Marks the instance so that later action calls skip the check; the caller also sets
			// this flag on a normal return.
			evaluationShown = true;
		} finally {
			// Runs on both success and failure, releasing the context after the first check so
			// that it is never used again.
			context = null;
		}
	}

	/**
	 * Blocks the calling thread until the user presses OK when that thread had no Looper; on a
	 * Looper thread it shows the dialog and returns at once.
	 */
	private void showDialog(String tmp)  {
	
		// Off a looper thread, a temporary looper is run until the dialog is dismissed.
		final boolean ownsLooper = Looper.myLooper() == null ? true : false;

		// Must run before the Handler is created, because a Handler binds to the current thread's
		// looper.
		if (ownsLooper) Looper.prepare();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Bound to this thread's looper, so the runnables posted to it run inside Looper.loop
		// below.
		final Handler handler = new Handler();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Only a looper created by this method is quit; a caller's existing looper is left
				// running.
				if (ownsLooper) {
					handler.post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});
				}
			}
		};
	
		// Not cancelable, so back-button dismissal is blocked and the OK handler is the only exit
		// that quits the temporary looper.
		builder.setMessage(tmp).setCancelable(false).setPositiveButton("OK", dialogClickListener);

		if (ownsLooper) {
			// Posted instead of shown directly, because the dialog must be shown from inside the
			// loop that is about to start.
			handler.post(new Runnable() {
				public void run() {
					builder.show();
				}
			});

			// Blocks here, handling messages, until the OK click posts the quit.
			Looper.loop();
			Log.d("SSL", "Out of looper!");
		} else {
			builder.show();
		}

	}


	/**
	 * Every action method follows this order: the one-time license check runs first, then the
	 * engine call, with eB from either step rethrown as ElvoVoException.
	 */
	public String config(String configurationString) throws ElvoVoException {
		try {
			// The flag is set only after checkLicense returns; if it throws, the flag stays false
			// and the next call checks again.
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			return engine.R(configurationString);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void createEntry() throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.ai();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Passes method, resource and body to the engine unchanged; they are not checked here.
	 */
	public void customRequest(String method, String resource, String requestBody) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.a(method, resource, requestBody);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void deleteEntry() throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.aj();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Returns the engine's value for the named property once the license gate has passed.
	 */
	public String getEntryProperty(String name) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			return engine.t(name);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void getSchema() throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.ak();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public boolean hasXPath(String xPath) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			return engine.x(xPath);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void queryService() throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.al();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void reset() throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.am();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Passes the name and value to the engine, which owns any lookup of the name.
	 */
	public void setEntryProperty(String name, String value) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.b(name, value);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void setSchemaEntity(String name) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.u(name);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void setSchemaProperty(String name) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.v(name);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void setSchemaType(String name) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.w(name);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	public void updateEntry() throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.an();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

	/**
	 * Resource and body go to the engine unchanged after the same license gate.
	 */
	public void updateProperty(String resource, String requestBody) throws ElvoVoException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}

			engine.c(resource, requestBody);
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}


	/**
	 * Does nothing when there is no engine. An eB from shutdown is rethrown as
	 * ElvoVoException.
	 */
	public void dispose() throws ElvoVoException {
		try {
			if (engine != null) engine.ao();
		} catch (eB ex) {
			throw new ElvoVoException(ex);
		}
	}

    /**
     * Runs dispose during garbage collection; the finally block makes sure super.finalize runs
     * even if dispose throws.
     */
    protected void finalize() throws Throwable {
    	try {
    		dispose();
    	} finally {
    		super.finalize();
    	}
    }



    /**
     * Every fire method reads the listener into a local first, so a concurrent
     * removeOdatasEventListener cannot null it out between the check and the call.
     */
    public void fireConnected(int statusCode, String description) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasConnectedEvent e = new OdatasConnectedEvent(this);
			e.statusCode = statusCode;
			e.description = description;

            try {
				listener.connected(e);
            } catch(Throwable t) {
            	// A listener failure becomes an eB with code -1 and a message prefix; for example,
            	// a listener exception "boom" is reported as "External application error: boom".
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                // Hands the wrapped failure to the engine after the listener has been told.
                engine.a(ex);
            }
		}
    }

    public void fireDisconnected(int statusCode, String description) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasDisconnectedEvent e = new OdatasDisconnectedEvent(this);
			e.statusCode = statusCode;
			e.description = description;

            try {
				listener.disconnected(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireEndTransfer(int direction) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasEndTransferEvent e = new OdatasEndTransferEvent(this);
			e.direction = direction;

            try {
				listener.endTransfer(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireEntity(String name) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasEntityEvent e = new OdatasEntityEvent(this);
			e.name = name;

            try {
				listener.entity(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireEntry(String id, String title, String summary, String eTag) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasEntryEvent e = new OdatasEntryEvent(this);
			e.id = id;
			e.title = title;
			e.summary = summary;
			e.ETag = eTag;

            try {
				listener.entry(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    /**
     * Unlike the other fire methods, this one does not send a listener failure back to error,
     * because that would call the failing handler again.
     */
    public void fireError(int errorCode, String description) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasErrorEvent e = new OdatasErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;

            try {
				listener.error(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

                engine.a(ex);
            }
		}
    }

    public void fireHeader(String field, String value) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasHeaderEvent e = new OdatasHeaderEvent(this);
			e.field = field;
			e.value = value;

            try {
				listener.header(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireProperty(String name, String typeName, boolean nullable) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasPropertyEvent e = new OdatasPropertyEvent(this);
			e.name = name;
			e.typeName = typeName;
			e.nullable = nullable;

            try {
				listener.property(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasSetCookieEvent e = new OdatasSetCookieEvent(this);
			e.name = name;
			e.value = value;
			e.expires = expires;
			e.domain = domain;
			e.path = path;
			e.secure = secure;

            try {
				listener.setCookie(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    /**
     * The accept array is an in/out slot: element 0 seeds the event's accept field and receives
     * the listener's choice afterward.
     */
    public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasSSLServerAuthenticationEvent e = new OdatasSSLServerAuthenticationEvent(this);
			e.certEncoded = certEncoded;
			e.certSubject = certSubject;
			e.certIssuer = certIssuer;
			e.status = status;
			// The caller must pass an array with at least one element; a null or empty array
			// throws before the listener is called.
			e.accept = accept[0];

            try {
				listener.SSLServerAuthentication(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
			// Runs after the try block, so a listener that changes accept and then throws still
			// has its choice written back.
			accept[0] = e.accept;
		}
    }

    public void fireSSLStatus(String message) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasSSLStatusEvent e = new OdatasSSLStatusEvent(this);
			e.message = message;

            try {
				listener.SSLStatus(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireStartTransfer(int direction) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasStartTransferEvent e = new OdatasStartTransferEvent(this);
			e.direction = direction;

            try {
				listener.startTransfer(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    public void fireStatus(String httpVersion, int statusCode, String description) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasStatusEvent e = new OdatasStatusEvent(this);
			e.HTTPVersion = httpVersion;
			e.statusCode = statusCode;
			e.description = description;

            try {
				listener.status(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }

    /**
     * The byte array is handed to the listener as is, with no copy taken here.
     */
    public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
        OdatasEventListener listener = eventListener;
        if (listener != null) {
            OdatasTransferEvent e = new OdatasTransferEvent(this);
			e.direction = direction;
			e.bytesTransferred = bytesTransferred;
			e.percentDone = percentDone;
			e.text = text;

            try {
				listener.transfer(e);
            } catch(Throwable t) {
            	eB ex = new eB(t, -1, "External application error: " + t.getMessage());

            	OdatasErrorEvent e2 = new OdatasErrorEvent(this);

                e2.errorCode = ex.a();
                e2.description = ex.getMessage();

                listener.error(e2);
                engine.a(ex);
            }
		}
    }


    /**
     * Keeps a single listener: each call replaces the previous one, and the declared
     * TooManyListenersException is never thrown here.
     */
    public synchronized void addOdatasEventListener(OdatasEventListener value) throws TooManyListenersException {
		eventListener = value;

    }

    /**
     * Ignores its argument and clears whatever listener is set, even if a different one was
     * passed.
     */
    public synchronized void removeOdatasEventListener(OdatasEventListener value) {
		eventListener = null;
    }


}
