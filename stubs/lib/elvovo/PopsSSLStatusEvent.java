// Stand-in for the outside component library's PopsSSLStatusEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsSSLStatusEvent {
}
