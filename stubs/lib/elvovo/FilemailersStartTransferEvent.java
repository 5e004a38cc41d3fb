// Stand-in for the outside component library's FilemailersStartTransferEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersStartTransferEvent {
}
