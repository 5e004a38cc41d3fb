// Stand-in for the outside component library's NntpsEndTransferEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsEndTransferEvent {
}
