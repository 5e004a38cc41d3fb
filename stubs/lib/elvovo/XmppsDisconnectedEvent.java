// Stand-in for the outside component library's XmppsDisconnectedEvent: only the type that com.obririo.voip.xmpp.XmppAdapter names.
package elvovo;

public class XmppsDisconnectedEvent {
}
