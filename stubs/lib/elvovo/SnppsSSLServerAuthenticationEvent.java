// Stand-in for the outside component library's SnppsSSLServerAuthenticationEvent: only the type that elvovo.DefaultSnppsEventListener names.
package elvovo;

public class SnppsSSLServerAuthenticationEvent {
}
