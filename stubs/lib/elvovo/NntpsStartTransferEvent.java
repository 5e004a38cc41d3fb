// Stand-in for the outside component library's NntpsStartTransferEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsStartTransferEvent {
}
