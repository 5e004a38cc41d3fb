// Stand-in for the outside component library's RsssSetCookieEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssSetCookieEvent {
}
