// Stand-in for the outside component library's SmtpsPITrailEvent: only the type that elvovo.DefaultSmtpsEventListener names.
package elvovo;

public class SmtpsPITrailEvent {
}
