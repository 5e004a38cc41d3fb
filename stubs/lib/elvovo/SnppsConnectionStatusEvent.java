// Stand-in for the outside component library's SnppsConnectionStatusEvent: only the type that elvovo.DefaultSnppsEventListener names.
package elvovo;

public class SnppsConnectionStatusEvent {
}
