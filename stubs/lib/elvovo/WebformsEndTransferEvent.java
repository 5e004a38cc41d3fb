// Stand-in for the outside component library's WebformsEndTransferEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsEndTransferEvent {
}
