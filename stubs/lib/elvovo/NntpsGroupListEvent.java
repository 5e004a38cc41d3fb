// Stand-in for the outside component library's NntpsGroupListEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsGroupListEvent {
}
