// Stand-in for the outside component library's AtomsSetCookieEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsSetCookieEvent {
}
