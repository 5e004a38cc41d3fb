// Stand-in for the outside component library's LdapsConnectionStatusEvent: only the type that elvovo.DefaultLdapsEventListener names.
package elvovo;

public class LdapsConnectionStatusEvent {
}
