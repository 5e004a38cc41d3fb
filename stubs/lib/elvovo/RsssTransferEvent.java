// Stand-in for the outside component library's RsssTransferEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssTransferEvent {
}
