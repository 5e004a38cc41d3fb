// Stand-in for the outside component library's ImapsMessagePartEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsMessagePartEvent {
}
