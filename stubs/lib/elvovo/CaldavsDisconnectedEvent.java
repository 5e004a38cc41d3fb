// Stand-in for the outside component library's CaldavsDisconnectedEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsDisconnectedEvent {
}
