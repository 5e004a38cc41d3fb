// Stand-in for the outside component library's LdapsExtendedResponseEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsExtendedResponseEvent {
}
