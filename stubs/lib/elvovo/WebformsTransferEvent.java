// Stand-in for the outside component library's WebformsTransferEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsTransferEvent {
}
