// Stand-in for the outside component library's TelnetsErrorEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsErrorEvent {
}
