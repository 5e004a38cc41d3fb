// Stand-in for the outside component library's XmppsSubscriptionRequestEvent: only the type that com.obririo.voip.xmpp.XmppAdapter names.
package elvovo;

public class XmppsSubscriptionRequestEvent {
}
