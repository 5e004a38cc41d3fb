// Stand-in for the outside component library's RsssStartTransferEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssStartTransferEvent {
}
