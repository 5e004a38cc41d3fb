// Stand-in for the outside component library's WebuploadsEndTransferEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsEndTransferEvent {
}
