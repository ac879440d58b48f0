package attachments;

/** A file that the user attaches to a support conversation. */
public class Attachment2 {
    public final String filePath;

    public Attachment2(String filePath) {
        this.filePath = filePath;
    }
}
