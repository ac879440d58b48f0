/*
 * A UserRequest subclass carrying a section, its root topic id and an optional title.
 */
package flipboard.service

class SectionTopicRequest(user: User2, val section: Section, val rootTopicId: String, val title: String?): UserRequest(user) {
}
