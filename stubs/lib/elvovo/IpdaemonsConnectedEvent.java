// Stand-in for the outside component library's IpdaemonsConnectedEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsConnectedEvent {
}
