// Stand-in for the outside component library's CertmgrErrorEvent: only the type that elvovo.DefaultCertmgrEventListener names.
package elvovo;

public class CertmgrErrorEvent {
}
