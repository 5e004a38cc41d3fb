// Stand-in for the outside component library's PopsHeaderEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsHeaderEvent {
}
