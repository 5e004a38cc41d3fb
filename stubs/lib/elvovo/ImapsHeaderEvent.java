// Stand-in for the outside component library's ImapsHeaderEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsHeaderEvent {
}
