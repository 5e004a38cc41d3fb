// Stand-in for the outside component library's CaldavsStatusEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsStatusEvent {
}
