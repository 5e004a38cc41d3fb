// Stand-in for the outside component library's ImapsErrorEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsErrorEvent {
}
