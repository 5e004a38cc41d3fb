// Stand-in for the outside component library's SmppsMessageStatusEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsMessageStatusEvent {
}
