// Stand-in for the outside component library's SmppsConnectedEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsConnectedEvent {
}
