// Stand-in for the outside component library's ImapsConnectionStatusEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsConnectionStatusEvent {
}
