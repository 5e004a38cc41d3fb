// Stand-in for the outside component library's PopsErrorEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsErrorEvent {
}
