// Stand-in for the outside component library's OdatasEntityEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasEntityEvent {
}
