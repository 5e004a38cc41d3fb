// Stand-in for the outside component library's RestsStartElementEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsStartElementEvent {
}
