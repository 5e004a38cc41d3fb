// Stand-in for the outside component library's LdapsSearchCompleteEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsSearchCompleteEvent {
}
