// Stand-in for the outside component library's XMPP component (elvovo.Xmpps), with the members
// com.obririo.voip.xmpp.XmppAdapter uses. No XMPP is written here: the component's runtime licence
// check stays in force and no key passes it, so every operation fails with the licence failure.
package elvovo;

import java.util.TooManyListenersException;

public class Xmpps {

  private XmppsEventListener eventListener = null;
  private String licenseKey = null;
  private String authMethods, imServer, authDomain, serverDomain, userDomain;
  private int imPort;
  private String messageText, messageHTML, messageOtherData;
  private int messageType;

  /**
   * Only one listener is held; adding replaces any earlier one (the library's single-slot rule).
   */
  public synchronized void addXmppsEventListener(XmppsEventListener l) throws TooManyListenersException {
    eventListener = l;
  }

  /**
   * Null or empty keys are ignored; "-" clears the key (the library's rule, see Caldavs).
   */
  public void setRuntimeLicense(String key) {
    if (key != null && key.length() > 0) {
      licenseKey = key;
    }
    if ("-".equals(key)) {
      licenseKey = null;
    }
  }

  /**
   * Connected only after a successful connect, which the licence check never lets happen.
   */
  public boolean isConnected() {
    return false;
  }

  public void setAuthMethods(String value) { authMethods = value; }
  public void setIMServer(String value) { imServer = value; }
  public void setIMPort(int value) { imPort = value; }
  public void setAuthDomain(String value) { authDomain = value; }
  public void setServerDomain(String value) { serverDomain = value; }
  public void setUserDomain(String value) { userDomain = value; }
  public void setMessageText(String value) { messageText = value; }
  public void setMessageHTML(String value) { messageHTML = value; }
  public void setMessageOtherData(String value) { messageOtherData = value; }
  public void setMessageType(int value) { messageType = value; }

  // Every operation runs the licence check first, as the library's components do.
  public String config(String configurationString) { throw licenseFailure(); }
  public void connect(String user, String password) { throw licenseFailure(); }
  public void changePresence(int presenceCode, String status) { throw licenseFailure(); }
  public void disconnect() { throw licenseFailure(); }
  public String sendMessage(String jabberId) { throw licenseFailure(); }

  /**
   * Without a Context (XmppAdapter gives none) the library throws its licence failure instead of
   * showing an evaluation notice. No key is valid for this stand-in.
   */
  private RuntimeException licenseFailure() {
    return new RuntimeException(licenseKey == null
        ? "Xmpps: no runtime license is set; a license is required"
        : "Xmpps: the runtime license is not valid; a license is required");
  }
}
