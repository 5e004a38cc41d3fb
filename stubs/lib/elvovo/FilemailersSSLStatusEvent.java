// Stand-in for the outside component library's FilemailersSSLStatusEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersSSLStatusEvent {
}
