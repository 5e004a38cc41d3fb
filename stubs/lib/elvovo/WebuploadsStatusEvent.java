// Stand-in for the outside component library's WebuploadsStatusEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsStatusEvent {
}
