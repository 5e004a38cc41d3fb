// Stand-in for the outside component library's XmppsMessageInEvent: the fields com.obririo.voip.xmpp.XmppAdapter reads.
package elvovo;

public class XmppsMessageInEvent {
  public String from;
  public String messageText;
  public String other;
}
