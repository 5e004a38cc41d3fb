// Stand-in for the outside component library's WebuploadsTransferEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsTransferEvent {
}
