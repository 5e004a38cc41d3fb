// Stand-in for the outside component library's TelnetsConnectionStatusEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsConnectionStatusEvent {
}
