// Stand-in for the outside component library's RsssConnectionStatusEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssConnectionStatusEvent {
}
