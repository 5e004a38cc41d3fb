// Stand-in for the outside component library's SnppsSSLStatusEvent: only the type that elvovo.DefaultSnppsEventListener names.
package elvovo;

public class SnppsSSLStatusEvent {
}
