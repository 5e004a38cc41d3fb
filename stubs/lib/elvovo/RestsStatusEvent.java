// Stand-in for the outside component library's RestsStatusEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsStatusEvent {
}
