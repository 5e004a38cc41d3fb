// Stand-in for the outside component library's CaldavsHeaderEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsHeaderEvent {
}
