// Stand-in for the outside component library's IpdaemonsConnectionRequestEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsConnectionRequestEvent {
}
