// Stand-in for the outside component library's IpportsReadyToSendEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsReadyToSendEvent {
}
