package flipboard.model.flapresponse

import flipboard.model.BoardsResponse

/** The short links of a url: the plain one and the one that names the item it was shared from. */
class ShortenURLMultipleLinkResponse(val result: String?, val itemResult: String?)

/** The board or magazine that the accepted invite made the user a contributor of. */
class AcceptInviteResponse : BoardsResponse()

/* Answers whose content no caller reads: their success and error fields only. */
class BlockedUsersResponse : FlipboardBaseResponse() {
    var items: List<flipboard.model.FeedSectionLink> = emptyList()
}
class CheckEmailResponse : FlipboardBaseResponse()
/** Whether a username is free to take. */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var available = false
}
class NearbyLocationResponse : FlipboardBaseResponse()
/** The topics recommended to a new reader: the editors' picks. */
class RecommendedBoards : FlipboardBaseResponse() {
    val editorialResults: List<flipboard.model.TopicInfo> = emptyList()
}
class UnreadNotificationsResponse : FlipboardBaseResponse()
