// Stand-in for the outside component library's CaldavsTransferEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsTransferEvent {
}
