// Stand-in for the outside component library's WebformsSSLStatusEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsSSLStatusEvent {
}
