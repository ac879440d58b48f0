/*
 * Maps each issue type's display label to its string ID.
 */
package flipboard.jira

enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3")
}
