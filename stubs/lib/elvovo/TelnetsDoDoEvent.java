// Stand-in for the outside component library's TelnetsDoDoEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsDoDoEvent {
}
