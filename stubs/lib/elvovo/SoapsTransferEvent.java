// Stand-in for the outside component library's SoapsTransferEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsTransferEvent {
}
