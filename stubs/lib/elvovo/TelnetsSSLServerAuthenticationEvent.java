// Stand-in for the outside component library's TelnetsSSLServerAuthenticationEvent: only the type that elvovo.DefaultTelnetsEventListener names.
package elvovo;

public class TelnetsSSLServerAuthenticationEvent {
}
