// Stand-in for the outside component library's NntpsSSLServerAuthenticationEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsSSLServerAuthenticationEvent {
}
