// Stand-in for the outside component library's RestsEvalEntityEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsEvalEntityEvent {
}
