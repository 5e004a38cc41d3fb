// Stand-in for the outside component library's WebformsConnectedEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsConnectedEvent {
}
