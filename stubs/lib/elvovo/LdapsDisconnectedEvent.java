// Stand-in for the outside component library's LdapsDisconnectedEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsDisconnectedEvent {
}
