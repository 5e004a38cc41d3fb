// Stand-in for the outside component library's SoapsConnectedEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsConnectedEvent {
}
