// Stand-in for the outside component library's AtomsStartTransferEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsStartTransferEvent {
}
