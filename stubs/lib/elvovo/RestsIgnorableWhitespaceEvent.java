// Stand-in for the outside component library's RestsIgnorableWhitespaceEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsIgnorableWhitespaceEvent {
}
