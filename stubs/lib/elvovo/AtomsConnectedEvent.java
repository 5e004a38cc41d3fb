// Stand-in for the outside component library's AtomsConnectedEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsConnectedEvent {
}
