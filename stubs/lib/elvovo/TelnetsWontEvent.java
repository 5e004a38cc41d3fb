// Stand-in for the outside component library's TelnetsWontEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsWontEvent {
}
