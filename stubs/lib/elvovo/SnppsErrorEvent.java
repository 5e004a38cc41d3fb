// Stand-in for the outside component library's SnppsErrorEvent: only the type that elvovo.DefaultSnppsEventListener names.
package elvovo;

public class SnppsErrorEvent {
}
