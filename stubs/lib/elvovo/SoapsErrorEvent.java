// Stand-in for the outside component library's SoapsErrorEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsErrorEvent {
}
