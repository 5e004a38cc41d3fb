// Stand-in for the outside component library's ImapsSSLStatusEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsSSLStatusEvent {
}
