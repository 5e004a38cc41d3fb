// Stand-in for the outside component library's RsssStatusEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssStatusEvent {
}
