// Stand-in for the outside component library's HtmlmailersPITrailEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersPITrailEvent {
}
