// Stand-in for the outside component library's XmppsIQEvent: the fields com.obririo.voip.xmpp.XmppAdapter reads.
package elvovo;

public class XmppsIQEvent {
  public String iq;
}
