// Stand-in for the outside component library's IpdaemonsSSLStatusEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsSSLStatusEvent {
}
