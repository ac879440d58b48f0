package flipboard.gui.section

import android.view.View
import app.ui.ActionListItemViewHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import java.util.concurrent.atomic.AtomicReference
import app.resources.BoolResources
import app.resources.ColorRes
import app.resources.StringRes
import events.EditionChangedEvent
import util.ViewUtils

object LessLikeThisOptions {
    private class FirstValueCallback(private val callback: (Boolean, Boolean) -> Unit)
        : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            callback(p1, false)
        }
    }

    private class SecondValueCallback(private val callback: (Boolean, Boolean) -> Unit)
        : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            callback(false, p1)
        }
    }

    private class BooleanPairSetter(
        private val first: AtomicReference<Boolean?>,
        private val second: AtomicReference<Boolean?>
    ) : Function2<Boolean, Boolean, Unit> {
        override fun invoke(a1: Boolean, a2: Boolean) {
            first.set(a1)
            second.set(a2)
        }
    }

    private class SectionSelectionListener(
        private val selectedSections: MutableSet<Section>,
        private val section: Section
    ) : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            if (p1) {
                selectedSections.add(section)
            } else {
                selectedSections.remove(section)
            }
        }
    }

    private class ActionItemToggle(
        private val activity: FlipboardActivity,
        private val selectedTopics: MutableSet<TopicOption>,
        private val topic: TopicOption
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(actionItemViewHolder: ActionListItemViewHolder) {
            val view = actionItemViewHolder.itemView
            view.isSelected = !view.isSelected
            val selected = view.isSelected
            actionItemViewHolder.titleView.setTextColor(
                if (selected) {
                    ViewUtils.getColorCompat(activity, ColorRes.option_selected)
                } else {
                    ViewUtils.getThemeColor(activity, BoolResources.option_unselected)
                }
            )
            actionItemViewHolder.selectedIconView.visibility = if (selected) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            if (selected) {
                selectedTopics.add(topic)
            } else {
                selectedTopics.remove(topic)
            }
        }
    }

    private class ActionItemsUpdater(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val topics: List<TopicOption>
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            showOffTopicStatic(activity, item, section, navFrom, topics)
        }
    }

    private class FeedSectionLinkSelectionListener(
        private val selectedLinks: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            if (p1) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    private class FeedSectionLinkToggleListener(
        private val selectedLinks: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            if (p1) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    private class ValidSectionLinkOpener(
        private val activity: FlipboardActivity,
        private val navFrom: String
    ) : Function1<ValidSectionLink, Unit> {
        override fun invoke(p1: ValidSectionLink) {
            SectionLinkRouter.create(p1).open(activity, navFrom)
        }
    }

    private class TrueFalseCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            callback(true, false)
        }
    }

    private class FalseTrueCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            callback(false, true)
        }
    }

    private class OffensiveReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "offensive", "offensive", filter = filter
            )
        }
    }

    private class NsfwReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "nsfw", "nsfw", filter = filter
            )
        }
    }

    private class ObjectionableReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "objectionable", "objectionable", filter = filter
            )
        }
    }

    private class SectionReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showReportStatic(activity, item, section, navFrom, filter)
        }
    }

    private class IntrusiveAdsReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "intrusiveads", "intrusive_ad", false, filter
            )
        }
    }

    private class PaywallReportAction(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            ViewUtils.applySchedulers(
                FlipboardManager.instance.flapClient.reporter.reportItem(
                    item.feedItemSocialId,
                    item.sectionIdToReportWhenFlagged ?: section.remoteId,
                    item.sourceURL,
                    "paywall"
                )
            ).subscribe(EditionChangedEvent())

            LessLikeThisOptions.submitShowLessEvent(item, section, true, "paywall", null, navFrom, filter)

            FlipboardManager.instance.user.eventBus.post(
                User2.ContentUpdateEvent(User2.UserActionType.REPORT_PAYWALL, item)
            )
        }
    }

    private class InfringeCopyrightAction(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter,
        private val activity: FlipboardActivity
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.submitReportStatic(item, section, true, "infringe_copyright", navFrom, filter)
            IntentFactory.openWebPage(
                activity,
                activity.getString(StringRes.copyright_title),
                ConfigSettings.getConfigSetting().copyrightUrl,
                navFrom
            )
        }
    }

    private class InfringeTrademarkAction(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter,
        private val activity: FlipboardActivity
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.submitReportStatic(item, section, true, "infringe_ip", navFrom, filter)
            IntentFactory.openWebPage(
                activity,
                activity.getString(StringRes.trademark_title),
                ConfigSettings.getConfigSetting().trademarkUrl,
                navFrom
            )
        }
    }
}
