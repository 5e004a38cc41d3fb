// Stand-in for the outside component library's SmppsSSLStatusEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsSSLStatusEvent {
}
