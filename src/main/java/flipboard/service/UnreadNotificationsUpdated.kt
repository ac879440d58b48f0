package flipboard.service

/** Posted on the user's event bus when [User2.unreadNotificationCount] changes. */
class UnreadNotificationsUpdated(user: User2) : UserRequest(user)
