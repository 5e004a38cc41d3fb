// Stand-in for the outside component library's RestsCommentEvent: only the type that elvovo.DefaultRestsEventListener names.
package elvovo;

public class RestsCommentEvent {
}
