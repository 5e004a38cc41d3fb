// Stand-in for the outside component library's WebuploadsConnectionStatusEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsConnectionStatusEvent {
}
