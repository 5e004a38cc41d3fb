// Stand-in for the outside component library's SoapsConnectionStatusEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsConnectionStatusEvent {
}
