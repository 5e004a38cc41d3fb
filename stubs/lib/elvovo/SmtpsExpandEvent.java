// Stand-in for the outside component library's SmtpsExpandEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsExpandEvent {
}
