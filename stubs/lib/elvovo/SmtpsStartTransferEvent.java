// Stand-in for the outside component library's SmtpsStartTransferEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsStartTransferEvent {
}
