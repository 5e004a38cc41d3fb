// Stand-in for the outside component library's LdapsSearchResultReferenceEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsSearchResultReferenceEvent {
}
