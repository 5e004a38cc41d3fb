// Stand-in for the outside component library's TelnetsDisconnectedEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsDisconnectedEvent {
}
