// Stand-in for the outside component library's RsssHeaderEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssHeaderEvent {
}
