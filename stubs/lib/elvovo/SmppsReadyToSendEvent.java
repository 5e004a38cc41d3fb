// Stand-in for the outside component library's SmppsReadyToSendEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsReadyToSendEvent {
}
