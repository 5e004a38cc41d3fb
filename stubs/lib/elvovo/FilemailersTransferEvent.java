// Stand-in for the outside component library's FilemailersTransferEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersTransferEvent {
}
