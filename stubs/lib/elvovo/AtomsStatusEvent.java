// Stand-in for the outside component library's AtomsStatusEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsStatusEvent {
}
