/*
 * Wraps a CalDAV client engine (hM) as a component with calendar-event properties, HTTP and TLS
 * settings, WebDAV operations and listener callbacks. Property getters and setters forward
 * straight to the engine, and any engine eB becomes an ElvoVoException. Each operation first runs
 * a one-time license check, which on failure either throws or, when a Context was given, shows a
 * blocking notice dialog. The engine calls back through the fire methods, which build event
 * objects for the single registered listener and turn listener exceptions into error events fed
 * back to the engine.
 */
package elvovo;

import XcoreXipworkssslX90X5522.ac;
import XcoreXipworkssslX90X5522.bT;
import XcoreXipworkssslX90X5522.bx;
import XcoreXipworkssslX90X5522.cb;
import XcoreXipworkssslX90X5522.dG;
import XcoreXipworkssslX90X5522.eB;
import XcoreXipworkssslX90X5522.fQ;
import XcoreXipworkssslX90X5522.gx;
import XcoreXipworkssslX90X5522.hM;
import XcoreXipworkssslX90X5522.hc;
import XcoreXipworkssslX90X5522.hh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class Caldavs implements cb, Serializable {

  /* DepthTypes */
  public static final int dpUnspecified = 0;
  /**
   * Depth codes accepted by setDepth and returned by getDepth; the constructor starts the engine
   * at 0, dpUnspecified.
   */
  public static final int dpResourceOnly = 1;
  public static final int dpImmediateChildren = 2;
  public static final int dpInfinity = 3;
  /* Event Type */
  public static final int vEvent = 0;
  /**
   * Component type codes for setEventType; the constructor passes 0, so a new instance starts as
   * vEvent.
   */
  public static final int vTodo = 1;
  public static final int vJournal = 2;
  public static final int vFreeBusy = 3;

  /* FollowRedirects Values*/
  public static final int frNever = 0;
  /**
   * Redirect policy codes for setFollowRedirects; the constructor default of 0 corresponds to
   * frNever.
   */
  public static final int frAlways = 1;
  public static final int frSameScheme = 2;

  /* AuthScheme Values*/
  public static final int authBasic = 0;
  /**
   * Codes for setAuthScheme; the constructor passes 0, which is authBasic.
   */
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;
  public static final int authNegotiate = 5;
  public static final int authOAuth = 6;

  /**
   * The text comes from AboutPropertyEditor; setAbout below stores nothing, so it never changes
   * what this returns.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  public void setAbout(String value) {
  }
  private transient String pendingValue = null;

  /**
   * Every property and operation delegates to this engine; it is created once in the constructor
   * and released by dispose.
   */
  private hM engine = null;

  /**
   * Holds at most one listener; it is transient, so it is not serialized, and each fire method
   * reads it once into a local.
   */
  private transient CaldavsEventListener eventListener = null;
  /**
   * Filled by the constructor, setRuntimeLicense or lazily by getRuntimeLicense; checkLicense
   * passes it as it stands, possibly null.
   */
  private String licenseKey = null;
  /**
   * Once true, operations skip the license check; it is set after checkLicense returns normally,
   * including after the dialog path.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the notice dialog; null makes a failed license check throw, and
   * checkLicense clears it after its first run.
   */
  private Context context;

  public Caldavs(Context context, String key) {
    this.licenseKey = key;
    this.context = context;
    try {
      // The engine receives this object in both constructor arguments, so its callbacks arrive at
      // the fire methods below.
      engine = new hM(this, this);
      // Flag A stays true while the defaults below are applied and is reset to false once they
      // finish.
      engine.A = true;
      // Tells the engine whether the constructing thread has a Looper: true on threads such as the
      // main thread, false on a plain thread.
      engine.f(Looper.myLooper() == null ? false : true);
      // Defaults are empty strings and zeros, so after construction every text property and
      // numeric code starts empty or at 0, except the timeout.
      engine.c("");
      engine.ag("");
      engine.p(0);
      engine.d("");
      engine.h_("");
      engine.i_("");
      engine.j_("");
      engine.l(0);
      engine.h("");
      engine.g_("");
      engine.i("");
      engine.k("");
      engine.w("");
      engine.e(0);
      engine.q(0);
      engine.l("");
      engine.m("");
      engine.n("");
      engine.af("");
      engine.j_(0);
      engine.k(0);
      engine.o("");
      engine.p("");
      engine.q("");
      // e_(int) is the same call setTimeout makes, so a new instance starts with a timeout of 60
      // rather than 0.
      engine.e_(60);
      engine.r("");
      engine.t("");
      engine.u("");
      engine.ae("");

    } catch (eB eb) {
    }

    // Runs whether or not a default setter threw; an eB from any of them stops the remaining
    // defaults without reaching the caller.
    engine.A = false;

  }

  public Caldavs(Context context) {
    // With no key, checkLicense receives null unless setRuntimeLicense or getRuntimeLicense fills
    // licenseKey first.
    this(context, null);
  }

  public Caldavs(String key) {
    // With no Context, a failed license check throws from the first operation instead of showing a
    // dialog.
    this(null, key);
  }

  public Caldavs() {
    this(null, null);
  }

  public CalAlarmList getAlarms() {
    // A new wrapper is built around the engine's alarm collection on every call.
    return new CalAlarmList(this.engine.f(), false);
  }

  /*
   * Attendees of event.
   */
  public String getAttendees() {
    return this.engine.q();
  }

  /**
   * Every setter follows this shape: forward to the engine and rethrow its eB as ElvoVoException,
   * so callers only ever handle that one type.
   */
  public void setAttendees(String value) throws ElvoVoException {
    try {
      this.engine.c(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Authorization information.
   */
  public String getAuthorization() {
    return this.engine.aM();
  }

  public void setAuthorization(String value) throws ElvoVoException {
    try {
      this.engine.ag(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The authorization scheme used.
   */
  public int getAuthScheme() {
    return this.engine.aP();
  }

  public void setAuthScheme(int value) throws ElvoVoException {
    try {
      this.engine.p(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Categories for an event
   */
  public String getCategories() {
    return this.engine.r();
  }

  public void setCategories(String value) throws ElvoVoException {
    try {
      this.engine.d(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The classification of an event
   */
  public String getClassification() {
    return this.engine.s();
  }

  public void setClassification(String value) throws ElvoVoException {
    try {
      this.engine.h_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The completion date of a todo event.
   */
  public String getCompleted() {
    return this.engine.t();
  }

  public void setCompleted(String value) throws ElvoVoException {
    try {
      this.engine.i_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * This property shows whether a connection is established or not.
   */
  public boolean isConnected() {
    return this.engine.cn();
  }

  public void setConnected(boolean value) throws ElvoVoException {
    try {
      // The engine's c is overloaded; this boolean form is separate from c(String), which sets
      // attendees.
      this.engine.c(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * A collection of cookies.
   */
  public HTTPCookieList getCookies() {
    // Each call wraps the engine's current cookie collection; addCookie adds entries through the
    // engine instead.
    return new HTTPCookieList(this.engine.bb(), false);
  }

  /*
   * The date and time that the event was created
   */
  public String getCreated() {
    return this.engine.u();
  }

  public void setCreated(String value) throws ElvoVoException {
    try {
      this.engine.j_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Collection of custom properties for a vCalendar object.
   */
  public CalCustomPropList getCustomProperties() {
    return new CalCustomPropList(this.engine.k_(), false);
  }

  /*
   * The search depth (default is 0).
   */
  public int getDepth() {
    return this.engine.ac();
  }

  public void setDepth(int value) throws ElvoVoException {
    try {
      // No range check happens in this class; values outside the dp codes reach the engine as they
      // are.
      this.engine.l(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The description of an event
   */
  public String getDescription() {
    return this.engine.v();
  }

  public void setDescription(String value) throws ElvoVoException {
    try {
      this.engine.h(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The display name of a calendar collection
   */
  public String getDisplayName() {
    return this.engine.j();
  }

  public void setDisplayName(String value) throws ElvoVoException {
    try {
      this.engine.g_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The duration of a calendar event, specified as a valid calendar duration
   * type.
   */
  public String getDuration() {
    return this.engine.w();
  }

  public void setDuration(String value) throws ElvoVoException {
    try {
      this.engine.i(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The end date of a calendar event.
   */
  public String getEndDate() {
    return this.engine.z();
  }

  public void setEndDate(String value) throws ElvoVoException {
    try {
      this.engine.k(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The ETag of the resource.
   */
  public String getETag() {
    return this.engine.X();
  }

  public void setETag(String value) throws ElvoVoException {
    try {
      this.engine.w(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Component type.
   */
  public int getEventType() {
    // Returns one of the v codes defined at the top of the class.
    return this.engine.l();
  }

  public void setEventType(int value) throws ElvoVoException {
    try {
      this.engine.e(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * A set of properties used to specify firewall access.
   */
  public Firewall getFirewall() {
    gx aVal = this.engine.cg();
    // A null engine value stays null instead of yielding an empty Firewall wrapper.
    return aVal != null ? new Firewall(aVal) : (Firewall) null;
  }

  public void setFirewall(Firewall value) throws ElvoVoException {
    try {
      // The wrapper's underlying object is taken through a(); passing null hands null on to the
      // engine.
      this.engine.a((value != null) ? value.a() : null);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Determines what will happen when the HTTP server returns a redirect.
   */
  public int getFollowRedirects() {
    return this.engine.aZ();
  }

  public void setFollowRedirects(int value) throws ElvoVoException {
    try {
      this.engine.q(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * A list of freebusy times from a calendar collection.
   */
  public CalFreeBusyList getFreeBusy() {
    return new CalFreeBusyList(this.engine.i(), true);
  }

  /*
   * This property shows whether the control can accept/perform an action.
   */
  public boolean isIdle() {
    return this.engine.aB();
  }

  /*
   * The last modified date/time of an event.
   */
  public String getLastModified() {
    return this.engine.A();
  }

  public void setLastModified(String value) throws ElvoVoException {
    try {
      // l(String) sets the last-modified value, while l(int) sets the depth; the argument type
      // chooses the overload.
      this.engine.l(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The name of the local host or user-assigned interface through which the
   * connection is initiated.
   */
  public String getLocalHost() {
    return this.engine.e_();
  }

  public void setLocalHost(String value) throws ElvoVoException {
    try {
      // a_ is not called by the constructor, so the local host starts as whatever the engine
      // holds.
      this.engine.a_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The location of a calendar event.
   */
  public String getLocation() {
    return this.engine.B();
  }

  public void setLocation(String value) throws ElvoVoException {
    try {
      this.engine.m(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Represents a WebDAV lock resource.
   */
  public CalLock getLockProperties() {
    dG aVal = this.engine.b();
    return aVal != null ? new CalLock(aVal) : (CalLock) null;
  }

  public void setLockProperties(CalLock value) throws ElvoVoException {
    try {
      // The engine's a method is overloaded by argument type and serves lock, firewall, proxy,
      // recurrence, filter, accepted certificate, other headers and error reporting.
      this.engine.a((value != null) ? value.a() : null);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The designated organizer of an event.
   */
  public String getOrganizer() {
    return this.engine.C();
  }

  public void setOrganizer(String value) throws ElvoVoException {
    try {
      this.engine.n(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Other headers as determined by the user (optional).
   */
  public String getOtherHeaders() {
    return this.engine.g_();
  }

  public void setOtherHeaders(String value) throws ElvoVoException {
    try {
      this.engine.a(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The HTTP response headers received from the server.
   */
  public HeaderList getParsedHeaders() {
    // A new HeaderList is built around the engine's parsed-header collection on each call.
    return new HeaderList(engine.bc(), true);
  }

  /*
   * A password if authentication is to be used.
   */
  public String getPassword() {
    return this.engine.aO();
  }

  public void setPassword(String value) throws ElvoVoException {
    try {
      this.engine.af(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The priority of a calendar component in relation to other components.
   */
  public int getPriority() {
    return this.engine.m();
  }

  public void setPriority(int value) throws ElvoVoException {
    try {
      // j_(int) sets priority; j_(String) sets the created date, and j_() with no argument returns
      // the URL.
      this.engine.j_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * A set of properties related to a proxy server.
   */
  public Proxy getProxy() {
    bT aVal = this.engine.aG();
    return aVal != null ? new Proxy(aVal) : (Proxy) null;
  }

  public void setProxy(Proxy value) throws ElvoVoException {
    try {
      this.engine.a((value != null) ? value.a() : null);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }
  /*
   * Contains the details of a recurring event.
   */

  public CalRecurrence getRecurrence() {
    hh aVal = this.engine.d();
    // Same null-preserving wrap used by every object-valued getter in this class.
    return aVal != null ? new CalRecurrence(aVal) : (CalRecurrence) null;
  }

  public void setRecurrence(CalRecurrence value) throws ElvoVoException {
    try {
      this.engine.a((value != null) ? value.a() : null);;
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * Filter that can be used to search a server collection for certain
   * properties.
   */
  public CalReportFilter getReportFilter() {
    fQ aVal = this.engine.c();
    return aVal != null ? new CalReportFilter(aVal) : (CalReportFilter) null;
  }

  public void setReportFilter(CalReportFilter value) throws ElvoVoException {
    try {
      this.engine.a((value != null) ? value.a() : null);;
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The revision number of a calendar component.
   */
  public int getSequence() {
    return this.engine.n();
  }

  public void setSequence(int value) throws ElvoVoException {
    try {
      // k(int) sets the sequence, whereas k(String) sets the end date.
      this.engine.k(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The server certificate to accept.
   */
  public Certificate getSSLAcceptServerCert() {
    hc aVal = this.engine.ca();
    return aVal != null ? new Certificate(aVal) : (Certificate) null;
  }

  public void setSSLAcceptServerCert(Certificate value) throws ElvoVoException {
    try {
      // The accepted server certificate goes through a(...), while setSSLCert below uses b(...)
      // for the local certificate.
      this.engine.a((value != null) ? value.a() : null);;
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The certificate to be used during the SSL/TLS negotiation.
   */
  public Certificate getSSLCert() {
    hc aVal = this.engine.cb();
    return aVal != null ? new Certificate(aVal) : (Certificate) null;
  }

  public void setSSLCert(Certificate value) throws ElvoVoException {
    try {
      this.engine.b((value != null) ? value.a() : null);;
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The server certificate for the last established connection.
   */
  public Certificate getSSLServerCert() {
    // Read-only here; the engine fills it from the last connection, and there is no matching
    // setter.
    hc aVal = this.engine.bZ();
    return aVal != null ? new Certificate(aVal) : (Certificate) null;
  }

  /*
   * The start date of a calendar event.
   */
  public String getStartDate() {
    return this.engine.E();
  }

  public void setStartDate(String value) throws ElvoVoException {
    try {
      this.engine.o(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The status of a calendar event.
   */
  public String getStatus() {
    return this.engine.F();
  }

  public void setStatus(String value) throws ElvoVoException {
    try {
      // p(String) sets the status, but p(int) sets the authentication scheme.
      this.engine.p(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The HTTP status line received from the server.
   */
  public String getStatusLine() {
    return this.engine.aW();
  }

  /*
   * A text summary of the calendar component intended for display to a user.
   */
  public String getSummary() {
    return this.engine.G();
  }

  public void setSummary(String value) throws ElvoVoException {
    try {
      // q(String) sets the summary; q(int) sets the redirect policy.
      this.engine.q(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * A timeout for the control.
   */
  public int getTimeout() {
    return this.engine.bt();
  }

  public void setTimeout(int value) throws ElvoVoException {
    try {
      this.engine.e_(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The corresponding date/time stamp of an event.
   */
  public String getTimestamp() {
    return this.engine.H();
  }

  public void setTimestamp(String value) throws ElvoVoException {
    try {
      this.engine.r(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * A Timezone object used for building valid calendar queries.
   */
  public CalTimezone getTimezone() {
    bx aVal = this.engine.e();
    return aVal != null ? new CalTimezone(aVal) : (CalTimezone) null;
  }

  public void setTimezone(CalTimezone value) throws ElvoVoException {
    try {
      this.engine.a((value != null) ? value.a() : null);;
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The transparency of an event
   */
  public String getTransparency() {
    return this.engine.I();
  }

  public void setTransparency(String value) throws ElvoVoException {
    try {
      this.engine.t(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * An event's Unique identifier.
   */
  public String getUID() {
    return this.engine.J();
  }

  public void setUID(String value) throws ElvoVoException {
    try {
      this.engine.u(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /*
   * The URL of the CalDAV server.
   */
  public String getURL() {
    // Read-only in this class; there is no setURL.
    return this.engine.j_();
  }

  /*
   * A username if authentication is to be used.
   */
  public String getUser() {
    return this.engine.aN();
  }

  public void setUser(String value) throws ElvoVoException {
    try {
      this.engine.ae(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public String getRuntimeLicense() {
    // A stored non-empty key is returned as is and the machine lookup is skipped.
    if (this.licenseKey != null && this.licenseKey.length() > 0) {
      return this.licenseKey;
    }

    try {
      // Any exception from the lookup is swallowed; a successful result is cached in licenseKey,
      // so checkLicense later validates it.
      this.licenseKey = ac.checkMachineKey(98, Caldavs.class, new int[1]);
    } catch (Exception e) {
    }


    // Never returns null; an absent key becomes the empty string.
    return this.licenseKey == null ? "" : this.licenseKey;
  }

  public void setRuntimeLicense(String key) {
    // Null and empty keys are ignored and leave the stored key unchanged.
    if (key != null && key.length() > 0) {
      this.licenseKey = key;
    }

    // "-" clears the key: it is first stored because it is non-empty, then set back to null, so
    // getRuntimeLicense looks up the machine key again.
    if ("-".equals(key)) {
      this.licenseKey = null;
    }
  }

  // Validates the runtime license; without a context the failure is rethrown,
  // otherwise an evaluation notice is shown.
  private void checkLicense() {
    try {
      // Validates the stored key, which may be null; the class object and the number are passed
      // through unchanged.
      ac.checkRuntimeKey(98, Caldavs.class, this.licenseKey);

    } catch (RuntimeException licenseException) {
      // The failure message is logged before either branch, so it appears even when a dialog
      // follows.
      Log.e("IP*Works! SSL V9", licenseException.getMessage());
      if (context == null) {
        // The exception escapes the caller before it sets evaluationShown, so the next operation
        // runs the check again.
        throw licenseException;
      } else {
        String eol = "\r\n";
        String message = "";
        message += "IP*Works! SSL V9 (Caldavs component).";
        message += eol;
        message += "This application uses an evaluation version of the component. ";
        message += "You may test it for a period of 30 days as specified in the Licensing ";
        message += "Agreement.  Further use requires a license.  For more information, ";
        message += "please visit www.vendor.example.";
        // The dialog is built here, before the finally block clears context, because
        // showEvaluationDialog reads this.context.
        showEvaluationDialog(message);
        evaluationShown = true;
      }
    } finally {
      // Runs on every path, so after the first check any later failed check throws rather than
      // showing the dialog a second time.
      context = null;
    }
  }

  // Shows a modal message; on a thread without a looper, runs a temporary
  // looper until the dialog is dismissed.
  private void showEvaluationDialog(final String message) {
    boolean quitLooper;
    // A thread with no Looper cannot host a Handler, so such a thread must set up and later quit
    // its own looper.
    if (Looper.myLooper() == null) {
      quitLooper = true;
    } else {
      quitLooper = false;
    }

    if (quitLooper) {
      // prepare must come before new Handler(), which binds to the current thread's looper and
      // throws when none exists.
      Looper.prepare();
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    final Handler handler = new Handler();
    final boolean finalQuitLooper = quitLooper;
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface di, int id) {
        // Dismissing alone would leave Looper.loop() below blocked; the quit posted next ends it.
        di.dismiss();
        if (finalQuitLooper) {
          handler.post(new Runnable() {

            public void run() {
              // Posted rather than called directly, so the quit runs on the looper thread after
              // the click handling returns.
              Looper.myLooper().quit();
            }
          });
        }
      }
    };
    builder.setMessage(message).setCancelable(false).setPositiveButton("OK", listener);
    if (quitLooper) {
      // Showing is posted so it runs inside the loop started next; the caller stays blocked in
      // loop() until OK triggers the quit.
      handler.post(new Runnable() {

        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      // Reached only after the OK handler quits the temporary looper.
      Log.d("SSL", "Out of looper!");
    } else {
      // On a thread that already has a looper, the dialog is shown and this method returns at once
      // without blocking.
      builder.show();
    }
  }

  public void addCookie(String name, String value) throws ElvoVoException {
    try {
      // One-time license gate shared by every operation; after it passes, later calls go straight
      // to the engine.
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Cookies are added through the engine; getCookies returns a view built on the engine's
      // collection.
      this.engine.g(name, value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void addCustomProperty(String propertyName, String propertyValue) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      this.engine.f(propertyName, propertyValue);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public String config(String configurationString) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Returns the engine's reply to the configuration string unchanged.
      return this.engine.R(configurationString);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void copyCalendarEvent(String sourcePath, String targetPath) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Copy goes through b(String, String); move below uses c(String, String) with the same
      // source-then-target order.
      this.engine.b(sourcePath, targetPath);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void createCalendar(String CalendarPath) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Passes the path straight to the engine; an engine failure arrives as ElvoVoException.
      this.engine.x(CalendarPath);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void deleteCalendarEvent(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Deletion is forwarded with the path unchanged.
      this.engine.G(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void doEvents() throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Lets the engine process pending work; it sits behind the same license gate as every other
      // operation.
      this.engine.bx();
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public String exportICS() throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Returns the engine's iCalendar text built from its current state.
      return this.engine.Y();
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void getCalendarEvent(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Results can arrive through the engine's callbacks, such as fireEventDetails, as well as
      // through the properties.
      this.engine.z(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void getCalendarOptions(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      this.engine.A(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void getCalendarReport(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The report request is forwarded by path; getReportFilter and setReportFilter read and set
      // the engine's filter object.
      this.engine.B(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void getFreeBusyReport(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Forwarded to the engine by path; getFreeBusy reads the engine's free-busy collection.
      this.engine.C(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void importICS(String value) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The iCalendar text goes to the engine unchanged; exportICS reads the engine's state back
      // as text.
      this.engine.H(value);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void interrupt() throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Interrupt also runs the license gate first, so on a first call a failed check can throw
      // before the engine is reached.
      this.engine.K();
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void lockCalendar(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Lock and unlock take the path; getLockProperties and setLockProperties read and set the
      // engine's lock object.
      this.engine.F(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void moveCalendarEvent(String sourcePath, String targetPath) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      this.engine.c(sourcePath, targetPath);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void putCalendarEvent(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The path is forwarded unchanged to the engine's y method.
      this.engine.y(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void reset() throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Reset is forwarded to the engine and does not clear evaluationShown, so the license gate
      // stays passed.
      this.engine.Z();
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  public void unLockCalendar(String path) throws ElvoVoException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      this.engine.D(path);
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  /**
   * Releases the resources held by the underlying engine.
   */
  public void dispose() throws ElvoVoException {
    try {
      // No license check here, so dispose runs even when the license is invalid; the null test
      // covers an instance whose engine was never set.
      if (engine != null) {
        engine.ao();
      }
    } catch (eB ipe) {
      throw new ElvoVoException(ipe);
    }
  }

  protected void finalize() throws Throwable {
    try {
      // Releases the engine when the object is collected, and super.finalize runs even if dispose
      // throws.
      dispose();
    } finally {
      super.finalize();
    }
  }

  public void fireConnected(int statusCode, String description) {
    // Read into a local once, so a concurrent remove cannot change the listener between the null
    // test and the call.
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsConnectedEvent e = new CaldavsConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        listener.connected(e);
      } catch (Throwable e2) {
        // A listener failure becomes an eB with code -1 and the original message behind a fixed
        // prefix, e.g. "boom" becomes "External application error: boom".
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        // The error listener hears about the failure first; the engine is told afterwards through
        // a(eB).
        this.engine.a(ipe);
      }
    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsConnectionStatusEvent e = new CaldavsConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        listener.connectionStatus(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireDisconnected(int statusCode, String description) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsDisconnectedEvent e = new CaldavsDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        listener.disconnected(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireEndTransfer(int direction) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsEndTransferEvent e = new CaldavsEndTransferEvent(this);
      e.direction = direction;
      try {
        listener.endTransfer(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireError(int errorCode, String description) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsErrorEvent e = new CaldavsErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        listener.error(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        // Unlike the other fire methods, a failing error handler is not sent to the listener's
        // error method again; it goes only to the engine.
        this.engine.a(ipe);
      }
    }
  }

  public void fireEventDetails(String resourceURI, String responseStatus, String etag, String vCalendar) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsEventDetailsEvent e = new CaldavsEventDetailsEvent(this);
      e.resourceURI = resourceURI;
      e.responseStatus = responseStatus;
      e.ETag = etag;
      e.calendarData = vCalendar;
      try {
        listener.eventDetails(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireFreeBusy(String type, String range) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsFreeBusyEvent e = new CaldavsFreeBusyEvent(this);
      e.busyType = type;
      e.busyRange = range;
      try {
        listener.freeBusy(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireHeader(String field, String value) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsHeaderEvent e = new CaldavsHeaderEvent(this);
      e.field = field;
      e.value = value;
      try {
        listener.header(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireRedirect(String location, boolean[] accept) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsRedirectEvent e = new CaldavsRedirectEvent(this);
      e.location = location;
      // accept is a one-element array used as an in-out flag; the listener sees the engine's
      // proposed value.
      e.accept = accept[0];
      try {
        listener.redirect(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
      // Copied back even when the listener threw, so a listener that sets accept to true before
      // failing still changes accept[0] from false to true.
      accept[0] = e.accept;
    }
  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsSetCookieEvent e = new CaldavsSetCookieEvent(this);
      e.name = name;
      e.value = value;
      e.expires = expires;
      e.domain = domain;
      e.path = path;
      e.secure = secure;
      try {
        listener.setCookie(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsSSLServerAuthenticationEvent e = new CaldavsSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      // Same in-out pattern as fireRedirect: the engine's proposed acceptance goes in, the
      // listener may change it.
      e.accept = accept[0];
      try {
        listener.SSLServerAuthentication(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
      // The listener's decision is written back for the engine, whether or not the callback threw.
      accept[0] = e.accept;
    }
  }

  public void fireSSLStatus(String message) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsSSLStatusEvent e = new CaldavsSSLStatusEvent(this);
      e.message = message;
      try {
        listener.SSLStatus(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireStartTransfer(int direction) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsStartTransferEvent e = new CaldavsStartTransferEvent(this);
      e.direction = direction;
      try {
        listener.startTransfer(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireStatus(String httpVersion, int statusCode, String description) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsStatusEvent e = new CaldavsStatusEvent(this);
      e.HTTPVersion = httpVersion;
      e.statusCode = statusCode;
      e.description = description;
      try {
        listener.status(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    CaldavsEventListener listener = eventListener;
    if (listener != null) {
      CaldavsTransferEvent e = new CaldavsTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      e.text = text;
      try {
        listener.transfer(e);
      } catch (Throwable e2) {
        eB ipe = new eB(e2, -1, "External application error: " + e2.getMessage());
        CaldavsErrorEvent errEvent = new CaldavsErrorEvent(this);
        errEvent.errorCode = ipe.a();
        errEvent.description = ipe.getMessage();
        listener.error(errEvent);
        this.engine.a(ipe);
      }
    }
  }

  public synchronized void addCaldavsEventListener(CaldavsEventListener l) throws TooManyListenersException {
    // Replaces any earlier listener instead of adding to a list, and never throws despite the
    // signature.
    eventListener = l;
  }

  public synchronized void removeCaldavsEventListener(CaldavsEventListener l) {
    // Clears the slot whatever listener is passed in.
    eventListener = null;
  }
}
