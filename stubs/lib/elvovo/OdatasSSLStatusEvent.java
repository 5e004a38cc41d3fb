// Stand-in for the outside component library's OdatasSSLStatusEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasSSLStatusEvent {
}
