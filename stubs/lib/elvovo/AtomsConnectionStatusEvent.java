// Stand-in for the outside component library's AtomsConnectionStatusEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsConnectionStatusEvent {
}
