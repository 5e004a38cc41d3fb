// Stand-in for the outside component library's IpportsSSLServerAuthenticationEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsSSLServerAuthenticationEvent {
}
