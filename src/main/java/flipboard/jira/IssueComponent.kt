/*
 * Enumerates issue components, each pairing a display label with a project ID and an optional
 * component ID; only CONTENT uses project 10042 and has no component.
 */
package flipboard.jira

enum class IssueComponent(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("Android client issue", "13570", "14752"),
    PLATFORM("General platform issue", "13570", "14748"),
    TOPIC("Topic issue", "13570", "14755"),
    AD("Bad Ad", "13570", "15202"),
    LOCALIZATION("Localization issue", "13570", "14931"),
    CONTENT("Content extraction issue", "10042", null),
    SUPPORT("Support issue", "13570", "14930")
}
