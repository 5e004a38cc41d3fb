// Stand-in for the outside component library's WebuploadsSetCookieEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsSetCookieEvent {
}
