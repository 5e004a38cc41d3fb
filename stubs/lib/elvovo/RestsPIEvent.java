// Stand-in for the outside component library's RestsPIEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsPIEvent {
}
