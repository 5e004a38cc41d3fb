// Stand-in for the outside component library's RestsCharactersEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsCharactersEvent {
}
