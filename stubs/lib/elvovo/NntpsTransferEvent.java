// Stand-in for the outside component library's NntpsTransferEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsTransferEvent {
}
