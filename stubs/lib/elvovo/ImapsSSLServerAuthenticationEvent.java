// Stand-in for the outside component library's ImapsSSLServerAuthenticationEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsSSLServerAuthenticationEvent {
}
