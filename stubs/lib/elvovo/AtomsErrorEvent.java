// Stand-in for the outside component library's AtomsErrorEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsErrorEvent {
}
