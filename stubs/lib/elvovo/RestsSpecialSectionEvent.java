// Stand-in for the outside component library's RestsSpecialSectionEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsSpecialSectionEvent {
}
