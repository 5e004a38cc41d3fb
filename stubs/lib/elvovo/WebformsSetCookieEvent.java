// Stand-in for the outside component library's WebformsSetCookieEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsSetCookieEvent {
}
