// Stand-in for the outside component library's OdatasSetCookieEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasSetCookieEvent {
}
