// Stand-in for the outside component library's IpdaemonsSSLClientAuthenticationEvent: only the type that elvovo.DefaultIpdaemonsEventListener names.
package elvovo;

public class IpdaemonsSSLClientAuthenticationEvent {
}
