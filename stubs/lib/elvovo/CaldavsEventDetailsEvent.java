// Stand-in for the outside component library's CaldavsEventDetailsEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsEventDetailsEvent {
}
