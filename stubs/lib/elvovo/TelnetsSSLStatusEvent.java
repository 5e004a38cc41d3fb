// Stand-in for the outside component library's TelnetsSSLStatusEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsSSLStatusEvent {
}
