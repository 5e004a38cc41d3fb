// Stand-in for the outside component library's AtomsEndTransferEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsEndTransferEvent {
}
