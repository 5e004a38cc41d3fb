// Stand-in for the outside component library's WebformsHeaderEvent: only the type that elvovo.DefaultWebformsEventListener names.
package elvovo;

public class WebformsHeaderEvent {
}
