// Stand-in for the outside component library's CertmgrStoreListEvent: only the type that elvovo.DefaultCertmgrEventListener names.
package elvovo;

public class CertmgrStoreListEvent {
}
