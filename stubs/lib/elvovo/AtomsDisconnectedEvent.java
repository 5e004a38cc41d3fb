// Stand-in for the outside component library's AtomsDisconnectedEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsDisconnectedEvent {
}
