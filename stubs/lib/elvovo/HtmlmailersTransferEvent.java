// Stand-in for the outside component library's HtmlmailersTransferEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersTransferEvent {
}
