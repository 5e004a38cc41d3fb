// Stand-in for the outside component library's WebformsDisconnectedEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsDisconnectedEvent {
}
