// Stand-in for the outside component library's ImapsMailboxACLEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsMailboxACLEvent {
}
