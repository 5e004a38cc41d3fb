// Stand-in for the outside component library's NntpsErrorEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsErrorEvent {
}
