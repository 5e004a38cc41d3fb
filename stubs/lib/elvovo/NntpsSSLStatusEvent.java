// Stand-in for the outside component library's NntpsSSLStatusEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsSSLStatusEvent {
}
