// Stand-in for the outside component library's CertmgrCertListEvent: only the type that elvovo.DefaultCertmgrEventListener names.
package elvovo;

public class CertmgrCertListEvent {
}
