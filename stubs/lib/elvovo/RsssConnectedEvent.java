// Stand-in for the outside component library's RsssConnectedEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssConnectedEvent {
}
