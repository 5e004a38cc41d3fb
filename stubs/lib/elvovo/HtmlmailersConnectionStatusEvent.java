// Stand-in for the outside component library's HtmlmailersConnectionStatusEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersConnectionStatusEvent {
}
