package flipboard.service

class SectionTopicRequest(user: User, val section: Section, val rootTopicId: String, val title: String?): UserRequest(user) {
}
