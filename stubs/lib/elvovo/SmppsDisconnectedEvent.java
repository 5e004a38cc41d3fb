// Stand-in for the outside component library's SmppsDisconnectedEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsDisconnectedEvent {
}
