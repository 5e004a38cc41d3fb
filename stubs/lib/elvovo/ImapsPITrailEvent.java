// Stand-in for the outside component library's ImapsPITrailEvent: only the type that elvovo.DefaultImapsEventListener names.
package elvovo;

public class ImapsPITrailEvent {
}
