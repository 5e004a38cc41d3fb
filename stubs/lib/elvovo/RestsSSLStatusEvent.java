// Stand-in for the outside component library's RestsSSLStatusEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsSSLStatusEvent {
}
