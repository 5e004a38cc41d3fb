// Stand-in for the outside component library's CaldavsSetCookieEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsSetCookieEvent {
}
