package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/* Answers whose content no caller reads: their success and error fields only. */
class ListStoryboardsResponse : FlipboardBaseResponse() {
    var packages: List<StoryboardMeta>? = null
}

/** The lists the server keeps for the user under a name (the local TV stations...), as sections. */
class MyListResult : FlipboardBaseResponse() {
    private var items: List<FeedSection>? = null

    fun getItems(): List<FeedSection> = items.orEmpty()
}

/** A page of users (followers...), with the key of the next page. */
class UserListResult : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}
