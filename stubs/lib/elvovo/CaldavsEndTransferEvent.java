// Stand-in for the outside component library's CaldavsEndTransferEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsEndTransferEvent {
}
