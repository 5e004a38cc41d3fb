// Stand-in for the outside component library's SmppsMessageInEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsMessageInEvent {
}
