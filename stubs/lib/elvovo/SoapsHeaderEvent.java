// Stand-in for the outside component library's SoapsHeaderEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsHeaderEvent {
}
