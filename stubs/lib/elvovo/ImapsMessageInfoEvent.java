// Stand-in for the outside component library's ImapsMessageInfoEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsMessageInfoEvent {
}
