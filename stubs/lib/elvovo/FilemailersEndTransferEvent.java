// Stand-in for the outside component library's FilemailersEndTransferEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersEndTransferEvent {
}
