// Stand-in for the outside component library's RestsRedirectEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsRedirectEvent {
}
