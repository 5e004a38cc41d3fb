// Stand-in for the outside component library's LdapsSSLStatusEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsSSLStatusEvent {
}
