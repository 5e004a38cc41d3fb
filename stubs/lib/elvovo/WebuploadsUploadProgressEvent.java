// Stand-in for the outside component library's WebuploadsUploadProgressEvent: only the type that elvovo.DefaultWebuploadsEventListener names.
package elvovo;

public class WebuploadsUploadProgressEvent {
}
