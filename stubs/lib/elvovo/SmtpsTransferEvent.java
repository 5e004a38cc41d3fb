// Stand-in for the outside component library's SmtpsTransferEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsTransferEvent {
}
