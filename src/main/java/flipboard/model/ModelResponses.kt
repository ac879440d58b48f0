package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/* Answers whose content no caller reads: their success and error fields only. */
class ListStoryboardsResponse : FlipboardBaseResponse() {
    var packages: List<StoryboardMeta>? = null
}
class MyListResult : FlipboardBaseResponse()

/** A page of users (followers...), with the key of the next page. */
class UserListResult : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}
