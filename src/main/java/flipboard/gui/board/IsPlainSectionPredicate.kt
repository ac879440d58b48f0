package flipboard.gui.board

import flipboard.service.FlipboardManager

// True for sections other than the user's articles, favorites and videos, unless the current user is read-only.
internal object IsPlainSectionPredicate : (String?) -> Boolean {
    override fun invoke(s: String?): Boolean {
        // Null input yields true unless read-only, since null matches no excluded id.
        return !FlipboardManager.instance().currentUser.isReadOnly && s != "articles" && s != "favorite" && s != "videos"
    }
}
