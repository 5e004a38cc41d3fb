// Stand-in for the outside component library's IpportsDataInEvent: only the type that elvovo.DefaultIpportsEventListener names.
package elvovo;

public class IpportsDataInEvent {
}
