// Stand-in for the outside component library's WebuploadsConnectedEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsConnectedEvent {
}
