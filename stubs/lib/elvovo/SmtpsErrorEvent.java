// Stand-in for the outside component library's SmtpsErrorEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsErrorEvent {
}
