// Stand-in for the outside component library's IpdaemonsDisconnectedEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsDisconnectedEvent {
}
