package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.resources.IdRes
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A native ad card: the ad's layout inside the [NativeAdView] that ties its views to the native ad. The card can
 * float over a feed ([createFloater]); the ad's session begins when the card is first shown.
 */
class AdCardLayout private constructor(context: Context, val isItemView: Boolean) : FrameLayout(context) {

    lateinit var nativeAdView: NativeAdView
        private set
    private var onSessionBegun: (() -> Unit)? = null
    private var sessionBegun = false
    private var onPageOffsetChanged: ((Boolean) -> Unit)? = null

    /** Shows the title of the ad [item] in the card's title view, if the layout has one. */
    fun bind(item: FeedItem?, section: Section?) {
        tag = item
        findViewById<TextView>(IdRes.ad_card_title)?.text = item?.title
    }

    fun setOnSessionBegun(callback: () -> Unit) {
        onSessionBegun = callback
        if (sessionBegun) callback()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!sessionBegun) {
            sessionBegun = true
            onSessionBegun?.invoke()
        }
    }

    /** [callback] hears, as the page that shows the card flips, whether the page is fully in view (its offset zero). */
    fun setOnPageOffsetChanged(callback: (Boolean) -> Unit) {
        onPageOffsetChanged = callback
    }

    /** Wraps the card in a native ad view of its own, for a unified native ad shown on a feed page. */
    fun createNativeAdView(): NativeAdView = NativeAdView(context).also { it.addView(this) }

    /** Wraps the card in the view that floats over a feed. */
    fun createFloater(): AdCardFloater = AdCardFloater(this)

    class AdCardFloater(card: AdCardLayout) : FrameLayout(card.context) {
        init {
            addView(card)
        }

        val view: View
            get() = this
    }

    companion object {
        /** A card of a feed page, showing the ad's title. */
        fun create(context: Context, isItemView: Boolean): AdCardLayout = create(context, app.resources.LayoutRes.ad_card, isItemView)

        /** A card showing [layoutResId] in its native ad view, [contentHeight] pixels high when given. */
        fun create(context: Context, layoutResId: Int, isItemView: Boolean, contentHeight: Int? = null): AdCardLayout {
            val card = AdCardLayout(context, isItemView)
            val adView = NativeAdView(context)
            LayoutInflater.from(context).inflate(layoutResId, adView, true)
            card.nativeAdView = adView
            card.addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, contentHeight ?: LayoutParams.WRAP_CONTENT))
            return card
        }
    }
}
