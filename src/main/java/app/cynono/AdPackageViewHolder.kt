/*
 * Puts an ad's prebuilt view into a feed holder. create builds a themed FrameLayout that is full
 * height for full-page ads and wraps its content otherwise. bind then moves the ad view into that
 * container.
 */
package app.cynono

import android.view.ViewGroup
import android.widget.FrameLayout
import app.resources.BoolResources
import flipboard.gui.MraidAdView
import flipboard.service.BriefingAdManager
import flipboard.service.Section
import util.ViewUtils

class AdPackageViewHolder(
    private val containerView : ViewGroup,
    private val adManager: BriefingAdManager
) : PackageItemHolder(containerView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws for any item that is not an AdPackageItem. An ad with no view returns
        // early and leaves the container as it was.
        val adView = (packageItem as AdPackageItem).ad.view ?: return
        if (adView is MraidAdView) {
            adView.adManager = adManager
        }

        (adView.parent as? ViewGroup)?.removeView(adView)

        // A view can have only one parent, so the ad was detached from any earlier parent above.
        // Clearing the container drops whatever this holder showed from a previous bind.
        containerView.removeAllViews()
        containerView.addView(adView)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: BriefingAdManager, isFullPageAd: Boolean = false): AdPackageViewHolder {
            val context = parent.context
            val container = FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setBackgroundColor(ViewUtils.getThemeColor(context, BoolResources.backgroundColor))
            }

            return AdPackageViewHolder(containerView = container, adManager = adManager)
        }
    }
}
