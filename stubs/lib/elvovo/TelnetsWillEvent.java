// Stand-in for the outside component library's TelnetsWillEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsWillEvent {
}
