// Stand-in for the outside component library's PopsEndTransferEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsEndTransferEvent {
}
