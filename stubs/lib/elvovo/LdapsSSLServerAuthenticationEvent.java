// Stand-in for the outside component library's LdapsSSLServerAuthenticationEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsSSLServerAuthenticationEvent {
}
