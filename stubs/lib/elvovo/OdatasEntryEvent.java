// Stand-in for the outside component library's OdatasEntryEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasEntryEvent {
}
