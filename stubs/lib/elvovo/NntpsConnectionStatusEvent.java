// Stand-in for the outside component library's NntpsConnectionStatusEvent: only the type that elvovo.DefaultNntpsEventListener names.
package elvovo;

public class NntpsConnectionStatusEvent {
}
