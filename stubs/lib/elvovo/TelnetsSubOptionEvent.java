// Stand-in for the outside component library's TelnetsSubOptionEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsSubOptionEvent {
}
