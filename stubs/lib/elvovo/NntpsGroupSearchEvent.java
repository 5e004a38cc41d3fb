// Stand-in for the outside component library's NntpsGroupSearchEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsGroupSearchEvent {
}
