// Stand-in for the outside component library's RestsEndPrefixMappingEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsEndPrefixMappingEvent {
}
