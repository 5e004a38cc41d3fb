// Stand-in for the outside component library's ImapsMailboxListEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsMailboxListEvent {
}
