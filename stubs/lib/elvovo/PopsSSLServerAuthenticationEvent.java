// Stand-in for the outside component library's PopsSSLServerAuthenticationEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsSSLServerAuthenticationEvent {
}
