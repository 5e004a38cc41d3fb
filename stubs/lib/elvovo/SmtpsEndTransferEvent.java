// Stand-in for the outside component library's SmtpsEndTransferEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsEndTransferEvent {
}
