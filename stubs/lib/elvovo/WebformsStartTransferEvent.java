// Stand-in for the outside component library's WebformsStartTransferEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsStartTransferEvent {
}
