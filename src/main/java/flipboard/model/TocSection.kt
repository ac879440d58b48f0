/*
 * Serializable section record whose title changes are broadcast on sectionTitleBus. When no
 * feedType is given, construction sets it to bundle for storyboard-prefixed ids; unknown JSON
 * elements are kept in _more, and imageUrl reads and replaces the image object.
 */
package flipboard.model

import json.SerializableBase
import json.UnknownElementsHolder
import com.google.gson.annotations.SerializedName

class TocSection(
  remoteid: String = "",
  feedType: String? = null
) : SerializableBase(), UnknownElementsHolder {
  companion object {
    const val TYPE_BUNDLE = "bundle"
    const val SECTION_ID_STORYBOARD_PREFIX = "flipboard/package"
  }

  var _more: Map<String, Any>? = null

  override var unknownElements: Map<String, Any>?
    get() = _more
    set(value) {
      _more = value
    }

  var boardId: String? = null
  var description: String? = null
  var feedType: String? = null
  /**
   * Serialized by Gson under the key private.
   */
  @SerializedName("private")
  var `_private`: Boolean = false
  var isBlockingAuthor: Boolean = false
  var isFollowingAuthor: Boolean = false
  var isTodayFeed: Boolean = false
  val magazines: List<FeedSectionLink> = emptyList()
  var remoteid: String
  var fromInvite: Boolean = false
  var fromUserId: String? = null
  var prominenceOverrideType: String? = null
  var ranking: BoardRanking? = null
  var rootTopic: TopicInfo? = null
  var service: String? = null
  var title: String? = null
    set(value) {
      // Posts only when the value actually changes, so assigning the same title again stays
      // silent.
      if (field != value) {
        field = value
        sectionTitleBus.post(this)
      }
    }
  var sectionTitle: String? = null
  val version: Int = -1
  var subsections: List<TopicInfo> = emptyList()
  var excludedSubsections: List<TopicInfo> = emptyList()
  var tag: String? = null
  var userid: String? = null
  var image: Image? = null

  init {
    this.feedType = feedType
    this.remoteid = remoteid
    // An explicit feedType always wins; e.g. remoteid flipboard/package/x with no feedType becomes
    // bundle.
    if (this.feedType == null && this.remoteid.startsWith(SECTION_ID_STORYBOARD_PREFIX)) {
      this.feedType = TYPE_BUNDLE
    }
  }

  var imageUrl: String?
    get() {
      return image?.image
    }
    set(value) {
      // Even a null value builds a new Image, so image is never cleared through this setter.
      image = Image(null, null, value, null, null, null)
    }
}
