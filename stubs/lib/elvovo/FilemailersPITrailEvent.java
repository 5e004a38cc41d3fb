// Stand-in for the outside component library's FilemailersPITrailEvent: only the type that elvovo.DefaultFilemailersEventListener names.
package elvovo;

public class FilemailersPITrailEvent {
}
