// Stand-in for the outside component library's RsssEndTransferEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssEndTransferEvent {
}
