// Stand-in for the outside component library's OdatasConnectedEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasConnectedEvent {
}
