// Stand-in for the outside component library's RestsConnectionStatusEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsConnectionStatusEvent {
}
