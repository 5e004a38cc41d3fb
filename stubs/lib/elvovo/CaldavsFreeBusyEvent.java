// Stand-in for the outside component library's CaldavsFreeBusyEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsFreeBusyEvent {
}
