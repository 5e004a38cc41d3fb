// Stand-in for the outside component library's NntpsHeaderEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsHeaderEvent {
}
