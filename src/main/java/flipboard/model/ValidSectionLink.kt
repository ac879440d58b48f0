package flipboard.model

import flipboard.service.Section

/**
 * A link to a section known to have a remote id; opening it opens that section.
 */
data class ValidSectionLink(
    @get:JvmName("remoteId") val remoteId: String,
    @get:JvmName("title") val title: String? = null,
    val feedType: String? = null,
    val service: String? = null,
    val image: ValidImage? = null,
    val description: String? = null,
    val userID: String? = null,
    val username: String? = null,
    val isPrivate: Boolean = false,
    val isFollowingAuthor: Boolean = false,
    // What kind of link it is, e.g. "author" or "textLink"; the text that links, and where it is in the item's text
    val type: String? = null,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
) {
    fun getTitle(): String? = title

    fun getRemoteId(): String = remoteId
}

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? = remoteid?.let { remoteId ->
    ValidSectionLink(
        remoteId = remoteId,
        title = title,
        feedType = feedType,
        service = service,
        image = (image?.toValidImage() ?: ValidImage.create(url = imageURL)),
        description = description,
        userID = userID,
        username = username,
        isPrivate = _private,
        isFollowingAuthor = isFollowingAuthor,
        type = type,
        referringText = referringText,
        referringTextLoc = referringTextLoc,
    )
}

/**
 * The link of a feed item that stands for a section (e.g. in a sidebar group).
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? = (section?.remoteid ?: remoteid)?.let { remoteId ->
    ValidSectionLink(
        remoteId = remoteId,
        title = section?.title ?: title,
        feedType = section?.feedType ?: feedType,
        service = section?.service ?: service,
        image = (section?.tileImage ?: image)?.toValidImage(),
        description = section?.description ?: description,
    )
}

fun Section.toValidSectionLink(): ValidSectionLink = ValidSectionLink(
    remoteId = remoteId,
    title = title,
    feedType = feedType,
    service = service,
    image = ValidImage.create(url = imageUrl),
    description = tocSection.description,
    userID = userId,
    isPrivate = tocSection._private,
    isFollowingAuthor = tocSection.isFollowingAuthor,
)
