// Stand-in for the outside component library's SmppsPITrailEvent: only the type that elvovo.DefaultSmppsEventListener names.
package elvovo;

public class SmppsPITrailEvent {
}
