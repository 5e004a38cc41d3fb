// Stand-in for the outside component library's FilemailersConnectionStatusEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersConnectionStatusEvent {
}
