// Stand-in for the outside component library's TelnetsConnectedEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsConnectedEvent {
}
