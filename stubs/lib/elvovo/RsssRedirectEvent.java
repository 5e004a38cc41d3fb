// Stand-in for the outside component library's RsssRedirectEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssRedirectEvent {
}
