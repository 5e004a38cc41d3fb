// Stand-in for the outside component library's SoapsEndTransferEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsEndTransferEvent {
}
