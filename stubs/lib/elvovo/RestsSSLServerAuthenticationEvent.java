// Stand-in for the outside component library's RestsSSLServerAuthenticationEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsSSLServerAuthenticationEvent {
}
