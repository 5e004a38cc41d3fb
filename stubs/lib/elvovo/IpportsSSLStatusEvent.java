// Stand-in for the outside component library's IpportsSSLStatusEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsSSLStatusEvent {
}
