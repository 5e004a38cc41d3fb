// Stand-in for the outside component library's RestsConnectedEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsConnectedEvent {
}
