package flipboard.service

/**
 * Task carrying whether the titles changed.
 * @param titlesChanged true if the titles changed
 */
class TitlesChangedTask @JvmOverloads constructor(user: User, val titlesChanged: Boolean = false): UserRequest(user)
