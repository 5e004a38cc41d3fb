// Stand-in for the outside component library's LdapsResultEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsResultEvent {
}
