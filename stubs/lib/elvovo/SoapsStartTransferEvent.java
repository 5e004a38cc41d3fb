// Stand-in for the outside component library's SoapsStartTransferEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsStartTransferEvent {
}
