// Stand-in for the outside component library's WebformsErrorEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsErrorEvent {
}
