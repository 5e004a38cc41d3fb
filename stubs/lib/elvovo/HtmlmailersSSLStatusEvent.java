// Stand-in for the outside component library's HtmlmailersSSLStatusEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersSSLStatusEvent {
}
