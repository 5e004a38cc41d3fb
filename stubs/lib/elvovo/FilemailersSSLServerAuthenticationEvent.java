// Stand-in for the outside component library's FilemailersSSLServerAuthenticationEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersSSLServerAuthenticationEvent {
}
