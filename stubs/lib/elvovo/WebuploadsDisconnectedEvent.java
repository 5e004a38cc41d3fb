// Stand-in for the outside component library's WebuploadsDisconnectedEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsDisconnectedEvent {
}
