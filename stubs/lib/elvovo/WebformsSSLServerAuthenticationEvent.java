// Stand-in for the outside component library's WebformsSSLServerAuthenticationEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsSSLServerAuthenticationEvent {
}
