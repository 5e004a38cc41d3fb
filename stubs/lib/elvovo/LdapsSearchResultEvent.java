// Stand-in for the outside component library's LdapsSearchResultEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsSearchResultEvent {
}
