// Stand-in for the outside component library's IpportsErrorEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsErrorEvent {
}
