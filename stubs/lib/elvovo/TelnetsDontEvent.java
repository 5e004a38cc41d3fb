// Stand-in for the outside component library's TelnetsDontEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsDontEvent {
}
