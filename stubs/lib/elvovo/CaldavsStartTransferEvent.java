// Stand-in for the outside component library's CaldavsStartTransferEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsStartTransferEvent {
}
