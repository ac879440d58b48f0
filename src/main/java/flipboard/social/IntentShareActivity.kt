package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.SocialActions
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AppManager
import flipboard.service.Section

/**
 * Shares an item of a section to another app when asked from outside the app's screens (the share button of the
 * Custom Tab that shows the item): the share sheet, then the screen closes.
 */
class IntentShareActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = intent.getStringExtra("sid")?.let { AppManager.getInstance().getSectionStore().getSectionById(it) }
        val item = section?.findItemForId(intent.getStringExtra("extra_current_item"))
        if (item != null) {
            SocialActions.share(this, item, section, intent.getStringExtra("extra_nav_from") ?: "detail", null)
        }
        finish()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: ValidItem<FeedItem>, navFrom: String): Intent =
            Intent(context, IntentShareActivity::class.java)
                .putExtra("sid", section.remoteId)
                .putExtra("extra_current_item", item.id)
                .putExtra("extra_nav_from", navFrom)
    }
}
