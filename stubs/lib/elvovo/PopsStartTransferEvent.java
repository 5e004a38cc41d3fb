// Stand-in for the outside component library's PopsStartTransferEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsStartTransferEvent {
}
