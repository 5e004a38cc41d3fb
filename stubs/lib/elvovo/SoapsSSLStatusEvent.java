// Stand-in for the outside component library's SoapsSSLStatusEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsSSLStatusEvent {
}
