// Stand-in for the outside component library's ImapsStartTransferEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsStartTransferEvent {
}
