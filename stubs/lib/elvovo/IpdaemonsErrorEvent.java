// Stand-in for the outside component library's IpdaemonsErrorEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsErrorEvent {
}
