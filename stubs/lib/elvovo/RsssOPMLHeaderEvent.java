// Stand-in for the outside component library's RsssOPMLHeaderEvent: only the type that elvovo.DefaultRsssEventListener names.
package elvovo;

public class RsssOPMLHeaderEvent {
}
