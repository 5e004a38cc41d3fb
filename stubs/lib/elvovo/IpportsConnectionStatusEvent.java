// Stand-in for the outside component library's IpportsConnectionStatusEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsConnectionStatusEvent {
}
