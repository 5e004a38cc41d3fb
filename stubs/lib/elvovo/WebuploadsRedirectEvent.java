// Stand-in for the outside component library's WebuploadsRedirectEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsRedirectEvent {
}
