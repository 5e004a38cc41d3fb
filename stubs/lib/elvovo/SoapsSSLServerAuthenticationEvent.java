// Stand-in for the outside component library's SoapsSSLServerAuthenticationEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsSSLServerAuthenticationEvent {
}
