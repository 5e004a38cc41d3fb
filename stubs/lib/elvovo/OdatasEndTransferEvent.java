// Stand-in for the outside component library's OdatasEndTransferEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasEndTransferEvent {
}
