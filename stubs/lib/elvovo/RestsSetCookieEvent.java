// Stand-in for the outside component library's RestsSetCookieEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsSetCookieEvent {
}
