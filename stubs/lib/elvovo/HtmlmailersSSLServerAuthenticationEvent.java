// Stand-in for the outside component library's HtmlmailersSSLServerAuthenticationEvent: only the type that elvovo.DefaultHtmlmailersEventListener names.
package elvovo;

public class HtmlmailersSSLServerAuthenticationEvent {
}
