// Stand-in for the outside component library's WebuploadsHeaderEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsHeaderEvent {
}
