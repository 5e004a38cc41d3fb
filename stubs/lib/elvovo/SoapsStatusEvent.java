// Stand-in for the outside component library's SoapsStatusEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsStatusEvent {
}
