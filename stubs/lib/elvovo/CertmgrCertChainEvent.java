// Stand-in for the outside component library's CertmgrCertChainEvent: only the type that elvovo.DefaultCertmgrEventListener names.
package elvovo;

public class CertmgrCertChainEvent {
}
