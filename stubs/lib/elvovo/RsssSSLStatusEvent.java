// Stand-in for the outside component library's RsssSSLStatusEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssSSLStatusEvent {
}
