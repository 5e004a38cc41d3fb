// Stand-in for the outside component library's OdatasSSLServerAuthenticationEvent: only the type that elvovo.DefaultOdatasEventListener names.
package elvovo;

public class OdatasSSLServerAuthenticationEvent {
}
