// Stand-in for the outside component library's LdapsErrorEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsErrorEvent {
}
