// Stand-in for the outside component library's NntpsPITrailEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsPITrailEvent {
}
