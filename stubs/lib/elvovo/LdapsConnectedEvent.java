// Stand-in for the outside component library's LdapsConnectedEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsConnectedEvent {
}
