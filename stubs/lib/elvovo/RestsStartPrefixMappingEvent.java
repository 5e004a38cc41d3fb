// Stand-in for the outside component library's RestsStartPrefixMappingEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsStartPrefixMappingEvent {
}
