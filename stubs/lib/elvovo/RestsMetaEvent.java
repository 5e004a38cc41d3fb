// Stand-in for the outside component library's RestsMetaEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsMetaEvent {
}
