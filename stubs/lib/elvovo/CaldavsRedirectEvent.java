// Stand-in for the outside component library's CaldavsRedirectEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsRedirectEvent {
}
