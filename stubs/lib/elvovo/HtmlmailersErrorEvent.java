// Stand-in for the outside component library's HtmlmailersErrorEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersErrorEvent {
}
