// Stand-in for the outside component library's RestsErrorEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsErrorEvent {
}
