// Stand-in for the outside component library's SoapsSetCookieEvent: only the type that elvovo.DefaultSoapsEventListener names.
package elvovo;

public class SoapsSetCookieEvent {
}
