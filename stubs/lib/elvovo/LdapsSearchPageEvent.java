// Stand-in for the outside component library's LdapsSearchPageEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsSearchPageEvent {
}
