// Stand-in for the outside component library's CertmgrKeyListEvent: only the type that elvovo.DefaultCertmgrEventListener names.
package elvovo;

public class CertmgrKeyListEvent {
}
