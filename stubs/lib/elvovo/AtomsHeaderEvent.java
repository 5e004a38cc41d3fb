// Stand-in for the outside component library's AtomsHeaderEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsHeaderEvent {
}
