// Stand-in for the outside component library's PopsMessageListEvent: only the type that elvovo.DefaultPopsEventListener names.
package elvovo;

public class PopsMessageListEvent {
}
