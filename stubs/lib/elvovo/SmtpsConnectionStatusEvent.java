// Stand-in for the outside component library's SmtpsConnectionStatusEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsConnectionStatusEvent {
}
