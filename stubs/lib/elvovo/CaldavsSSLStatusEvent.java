// Stand-in for the outside component library's CaldavsSSLStatusEvent: only the type that elvovo.DefaultCaldavsEventListener names.
package elvovo;

public class CaldavsSSLStatusEvent {
}
