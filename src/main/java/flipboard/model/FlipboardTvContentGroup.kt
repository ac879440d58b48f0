package flipboard.model

/**
 * Contains section metadata related to an item.
 *
 * @property remoteId If this item belongs to a section, this stores the remote id of that section
 * @property subhead If this item belongs to a section, this stores the subhead of that section
 */
class FlipboardTvContentGroup(
        val remoteId: String? = null,
        val subhead: String? = null
)
