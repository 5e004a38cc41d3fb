// Stand-in for the outside component library's RsssOPMLOutlineEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssOPMLOutlineEvent {
}
