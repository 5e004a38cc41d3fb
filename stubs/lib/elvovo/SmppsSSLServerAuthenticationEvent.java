// Stand-in for the outside component library's SmppsSSLServerAuthenticationEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsSSLServerAuthenticationEvent {
}
