// Stand-in for the outside component library's PopsTransferEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsTransferEvent {
}
