// Stand-in for the outside component library's WebformsConnectionStatusEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsConnectionStatusEvent {
}
