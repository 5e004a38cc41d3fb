// Stand-in for the outside component library's AtomsSSLStatusEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsSSLStatusEvent {
}
