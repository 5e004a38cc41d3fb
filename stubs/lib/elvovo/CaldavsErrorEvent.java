// Stand-in for the outside component library's CaldavsErrorEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsErrorEvent {
}
