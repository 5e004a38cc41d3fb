// Stand-in for the outside component library's WebformsRedirectEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsRedirectEvent {
}
