// Stand-in for the outside component library's RestsDisconnectedEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsDisconnectedEvent {
}
