// Stand-in for the outside component library's SmppsErrorEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsErrorEvent {
}
