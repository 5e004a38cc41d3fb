// Stand-in for the outside component library's AtomsTransferEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsTransferEvent {
}
