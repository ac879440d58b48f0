/*
 * Confirmation handler for flagging an item or a section cover. On the positive button it may hide
 * the item locally, posts a FLAGGED_ITEM content update and starts the flag request on the io
 * scheduler with logging hooks. It then calls confirmClick at once, without waiting for the reply.
 * The negative button and cancel both call cancelClick. Null click listeners are skipped.
 */
package app.ui

import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import events.EditionChangedEvent
import util.applySchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class FlagItemDialogListener(
    private val isFlaggedSectionCover: Boolean,
    private val feedItem: FeedItem,
    private val section: Section,
    private val usageNav: String,
    private val confirmClick: View.OnClickListener?,
    private val cancelClick: View.OnClickListener?
) : DialogCallback() {
    override fun onPositiveClick(fragment: DialogFragment) {
        // Only the local hide depends on isFlaggedSectionCover; which request is sent depends on
        // feedItem.isSectionCover.
        if (isFlaggedSectionCover) {
            FlipboardManager.instance.user.hideItem(feedItem)
        }
        FlipboardManager.instance.user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.FLAGGED_ITEM, feedItem))
        // The item's own report section id is used first, and the section's remoteId only when
        // that id is null.
        val targetSectionId = feedItem.sectionIdToReportWhenFlagged ?: section.remoteId
        val socialId = feedItem.feedItemSocialId
        var innerUsageNav = usageNav

        // Section covers are flagged as a section, by id alone. Other items are flagged by social
        // id, section and source URL.
        val observable = if (feedItem.isSectionCover) {
            FlipboardManager.instance.flap.client.flagSection(targetSectionId, usageNav)
        } else {
            // In group sections the nav value changes to reportGroupPost for item flags only;
            // section flags keep usageNav.
            if (section.isGroup) {
                innerUsageNav = "reportGroupPost"
            }
            FlipboardManager.instance.flap.client
                .flagItem(socialId, targetSectionId, feedItem.sourceURL, innerUsageNav, null, null)
        }

        // The doOnNext and doOnError hooks only log. Because the request runs on the io scheduler,
        // confirmClick below fires before the server answers.
        observable.subscribeOn(Schedulers.io())
            .doOnNext { onFlagSuccess(socialId, it) }
            .doOnError { onFlagFailure(socialId, it) }
            .subscribe(EditionChangedEvent())
        confirmClick?.onClick(null);
    }

    override fun onNegativeClick(fragment: DialogFragment) {
        cancelClick?.onClick(null);
    }

    override fun onCancel(fragment: DialogFragment) {
        cancelClick?.onClick(null);
    }

    private fun onFlagSuccess(socialId: String?, response: FlipboardBaseResponse) {
        // A reply whose success flag is false logs the same warning as a thrown error.
        if (response.success) {
            val log = SocialActions.logger
            if (log.isEnabled) {
                Log.i(
                    if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                    "successfully flagged item $socialId"
                )
            }
        } else {
            if (AppLogger.main.isEnabled) {
                Log.w(AppLogger.tag, "failed to flag $socialId")
            }
        }
    }

    private fun onFlagFailure(socialId: String?, it: Throwable?) {
        if (AppLogger.main.isEnabled) {
            Log.w(AppLogger.tag, "failed to flag $socialId")
        }
    }
}
