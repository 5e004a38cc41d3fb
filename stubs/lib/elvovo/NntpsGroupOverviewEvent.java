// Stand-in for the outside component library's NntpsGroupOverviewEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsGroupOverviewEvent {
}
