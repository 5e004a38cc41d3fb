// Stand-in for the outside component library's CaldavsSSLServerAuthenticationEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsSSLServerAuthenticationEvent {
}
