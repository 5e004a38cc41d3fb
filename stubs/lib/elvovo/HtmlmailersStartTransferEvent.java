// Stand-in for the outside component library's HtmlmailersStartTransferEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersStartTransferEvent {
}
