// Stand-in for the outside component library's RestsHeaderEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsHeaderEvent {
}
