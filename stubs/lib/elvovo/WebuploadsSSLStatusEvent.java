// Stand-in for the outside component library's WebuploadsSSLStatusEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsSSLStatusEvent {
}
