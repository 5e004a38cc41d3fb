// Stand-in for the outside component library's OdatasHeaderEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasHeaderEvent {
}
