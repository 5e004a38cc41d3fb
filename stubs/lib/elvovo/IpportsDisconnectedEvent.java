// Stand-in for the outside component library's IpportsDisconnectedEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsDisconnectedEvent {
}
