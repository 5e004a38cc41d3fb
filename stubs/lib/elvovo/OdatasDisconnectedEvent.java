// Stand-in for the outside component library's OdatasDisconnectedEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasDisconnectedEvent {
}
