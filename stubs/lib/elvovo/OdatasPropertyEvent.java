// Stand-in for the outside component library's OdatasPropertyEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasPropertyEvent {
}
