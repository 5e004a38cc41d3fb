// Stand-in for the outside component library's FilemailersErrorEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersErrorEvent {
}
