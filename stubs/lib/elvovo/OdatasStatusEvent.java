// Stand-in for the outside component library's OdatasStatusEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasStatusEvent {
}
