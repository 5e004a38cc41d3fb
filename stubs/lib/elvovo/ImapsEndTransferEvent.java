// Stand-in for the outside component library's ImapsEndTransferEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsEndTransferEvent {
}
