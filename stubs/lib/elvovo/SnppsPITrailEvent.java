// Stand-in for the outside component library's SnppsPITrailEvent: only the type that elvovo.DefaultSnppsEventListener names.
package elvovo;

public class SnppsPITrailEvent {
}
