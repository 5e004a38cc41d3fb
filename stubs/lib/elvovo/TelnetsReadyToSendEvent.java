// Stand-in for the outside component library's TelnetsReadyToSendEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsReadyToSendEvent {
}
