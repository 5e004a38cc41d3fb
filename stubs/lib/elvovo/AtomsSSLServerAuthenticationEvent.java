// Stand-in for the outside component library's AtomsSSLServerAuthenticationEvent: only the type that elvovo.DefaultAtomsEventListener names.
package elvovo;

public class AtomsSSLServerAuthenticationEvent {
}
