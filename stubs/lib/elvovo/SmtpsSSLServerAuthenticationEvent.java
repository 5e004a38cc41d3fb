// Stand-in for the outside component library's SmtpsSSLServerAuthenticationEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsSSLServerAuthenticationEvent {
}
