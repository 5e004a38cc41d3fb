// Stand-in for the outside component library's TelnetsCommandEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsCommandEvent {
}
