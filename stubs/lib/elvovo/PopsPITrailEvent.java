// Stand-in for the outside component library's PopsPITrailEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsPITrailEvent {
}
