package flipboard.gui

import android.view.LayoutInflater
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.BriefingAdManager
import flipboard.service.Section
import flipboard.util.IntentFactory

/**
 * The view of an ad's item (e.g. a video cover) shown over a feed.
 */
class BaseItemViewHolder(private val activity: FlipboardActivity, layoutResId: Int) : FrameLayout(activity) {
    var ad: Ad? = null
        private set

    init {
        LayoutInflater.from(activity).inflate(layoutResId, this, true)
    }

    /** Shows [ad]'s item; tapping it opens the item. */
    fun bind(manager: BriefingAdManager, section: Section, ad: Ad, floating: Boolean) {
        this.ad = ad
        val item = ad.item
        tag = item
        contentDescription = item?.title
        setOnClickListener {
            item?.let { IntentFactory.openFeedItem(activity, it, if (floating) "floating_ad" else "ad") }
        }
    }
}
