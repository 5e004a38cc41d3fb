// Stand-in for the outside component library's AtomsRedirectEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsRedirectEvent {
}
