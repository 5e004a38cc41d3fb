// Stand-in for the outside component library's WebuploadsSSLServerAuthenticationEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsSSLServerAuthenticationEvent {
}
