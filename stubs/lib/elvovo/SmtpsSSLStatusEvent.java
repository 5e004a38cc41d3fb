// Stand-in for the outside component library's SmtpsSSLStatusEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsSSLStatusEvent {
}
