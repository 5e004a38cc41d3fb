// Stand-in for the outside component library's HtmlmailersEndTransferEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersEndTransferEvent {
}
