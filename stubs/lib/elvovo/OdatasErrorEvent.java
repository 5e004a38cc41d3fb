// Stand-in for the outside component library's OdatasErrorEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasErrorEvent {
}
