// Stand-in for the outside component library's IpdaemonsReadyToSendEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsReadyToSendEvent {
}
