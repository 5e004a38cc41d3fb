// Stand-in for the outside component library's IpdaemonsDataInEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsDataInEvent {
}
