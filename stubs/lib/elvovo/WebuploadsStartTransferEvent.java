// Stand-in for the outside component library's WebuploadsStartTransferEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsStartTransferEvent {
}
