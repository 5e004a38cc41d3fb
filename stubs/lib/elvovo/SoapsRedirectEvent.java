// Stand-in for the outside component library's SoapsRedirectEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsRedirectEvent {
}
