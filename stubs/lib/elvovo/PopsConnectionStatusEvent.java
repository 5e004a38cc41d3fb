// Stand-in for the outside component library's PopsConnectionStatusEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsConnectionStatusEvent {
}
