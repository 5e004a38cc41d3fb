// Stand-in for the outside component library's OdatasStartTransferEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasStartTransferEvent {
}
