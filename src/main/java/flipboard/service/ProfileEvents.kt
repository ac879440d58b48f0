package flipboard.service

/** The user's likes or flips were counted again (the counts are in the preferences). */
class FavoriteEvent(user: User) : UserRequest(user)

/** The user's account (name, avatar, bio) changed and is to be shown again. */
class RefreshEvent(user: User) : UserRequest(user)
