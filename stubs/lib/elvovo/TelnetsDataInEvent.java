// Stand-in for the outside component library's TelnetsDataInEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsDataInEvent {
}
