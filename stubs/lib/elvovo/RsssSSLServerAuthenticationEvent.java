// Stand-in for the outside component library's RsssSSLServerAuthenticationEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssSSLServerAuthenticationEvent {
}
