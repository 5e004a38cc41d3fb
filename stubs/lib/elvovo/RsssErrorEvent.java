// Stand-in for the outside component library's RsssErrorEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssErrorEvent {
}
