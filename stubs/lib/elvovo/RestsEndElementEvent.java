// Stand-in for the outside component library's RestsEndElementEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsEndElementEvent {
}
