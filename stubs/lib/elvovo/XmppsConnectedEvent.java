// Stand-in for the outside component library's XmppsConnectedEvent: only the type that com.obririo.voip.xmpp.XmppAdapter names.
package elvovo;

public class XmppsConnectedEvent {
}
