// Stand-in for the outside component library's CaldavsConnectionStatusEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsConnectionStatusEvent {
}
