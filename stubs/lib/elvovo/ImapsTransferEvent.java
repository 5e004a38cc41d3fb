// Stand-in for the outside component library's ImapsTransferEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsTransferEvent {
}
