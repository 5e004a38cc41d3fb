// Stand-in for the outside component library's WebuploadsErrorEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsErrorEvent {
}
