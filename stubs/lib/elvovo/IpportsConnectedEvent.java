// Stand-in for the outside component library's IpportsConnectedEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsConnectedEvent {
}
