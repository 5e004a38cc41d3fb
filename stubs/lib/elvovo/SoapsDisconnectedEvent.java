// Stand-in for the outside component library's SoapsDisconnectedEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsDisconnectedEvent {
}
