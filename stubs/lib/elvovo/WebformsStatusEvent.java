// Stand-in for the outside component library's WebformsStatusEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsStatusEvent {
}
