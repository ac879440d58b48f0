package conversation;

/** One of the answers that the support bot offers the user. */
public class Choice {
    public final String text;

    public Choice(String text) {
        this.text = text;
    }
}
