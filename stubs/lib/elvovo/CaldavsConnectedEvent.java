// Stand-in for the outside component library's CaldavsConnectedEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsConnectedEvent {
}
