// Stand-in for the outside component library's SmppsConnectionStatusEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsConnectionStatusEvent {
}
