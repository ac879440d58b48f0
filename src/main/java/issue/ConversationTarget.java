package issue;

/** The conversation a message belongs to on the server: an issue, or a pre-issue before the issue is filed. */
public class ConversationTarget {
    private final String issueId;
    private final String preIssueId;

    public ConversationTarget(String issueId, String preIssueId) {
        this.issueId = issueId;
        this.preIssueId = preIssueId;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getPreIssueId() {
        return preIssueId;
    }

    public boolean isPreIssue() {
        return issueId == null || issueId.isEmpty();
    }
}
