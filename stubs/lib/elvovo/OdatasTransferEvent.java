// Stand-in for the outside component library's OdatasTransferEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasTransferEvent {
}
