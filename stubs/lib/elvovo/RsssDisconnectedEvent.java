// Stand-in for the outside component library's RsssDisconnectedEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssDisconnectedEvent {
}
