/*
 * Swaps one card at a time into the content area of the inflated bottom-navigation layout and
 * keeps the tabs' selected state in step with it. Every switch goes through showCard, which exits
 * the old card, moves the new card's view into the container and enters the new card with the
 * current section id and navFrom. The explore and notifications cards are made lazily on first
 * use, while the home carousel card is passed in. Construction and handleNewIntent both show the
 * home card first, then let selectPage move to the requested tab.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import notifications.NotificationsPresenter
import resources.R

/**
 * The home screen: the home carousel card above a bar of tabs.
 */
class BottomNavUiPresenter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeViewModel,
    private val homeCarouselPresenter: HomeCarouselPresenter,
    private var contentGuideGroupId: String?,
    private var navFrom: String
) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val cardContainer: ViewGroup = contentView.findViewById(R.id.bottom_nav_content)
    private val homeTabView: View = contentView.findViewById(R.id.bottom_nav_home_tab)

    /** The tab that brings the user to the page where they follow more topics (the board creation page). */
    val followTabView: View = contentView.findViewById(R.id.bottom_nav_follow_tab)

    private val exploreTabView: View = contentView.findViewById(R.id.bottom_nav_explore_tab)
    /**
     * Built on first access, so it takes contentGuideGroupId as it is at that moment; later ids
     * reach it through targetGroupId in selectPage.
     */
    private val explorePresenter by lazy { ExplorePresenter(activity, contentGuideGroupId) }
    private val notificationsTabView: View = contentView.findViewById(R.id.bottom_nav_notifications_tab)
    private val notificationsCountView: TextView = contentView.findViewById(R.id.bottom_nav_notifications_count)
    private val notificationsPresenter by lazy { NotificationsPresenter(activity) }

    private var currentCard: CardPresenter? = null

    val feedItems: List<FeedItem>
        get() = homeCarouselPresenter.getFeedItems()

    val currentSectionId: String?
        get() = homeCarouselPresenter.getCurrentSectionId()

    val currentSection: Section?
        get() = homeCarouselPresenter.getCurrentSection()

    init {
        homeTabView.setOnClickListener {
            // A tap on the tab that is already showing passes a back press to the home card,
            // because showCard would return early for the same card.
            if (currentCard === homeCarouselPresenter) {
                homeCarouselPresenter.onBackPressed()
            } else {
                showCard(homeCarouselPresenter)
            }
        }
        followTabView.setOnClickListener {
            showCard(homeCarouselPresenter)
            homeCarouselPresenter.showCreationPage()
        }
        exploreTabView.setOnClickListener { showCard(explorePresenter) }
        notificationsTabView.setOnClickListener { showCard(notificationsPresenter) }
        NotificationEventBinder.bindNotifications(activity) { count ->
            notificationsCountView.text = count.toString()
            // The badge hides for a count of zero or below.
            notificationsCountView.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
        showCard(homeCarouselPresenter)
        selectPage(model.targetPageIndex)
    }

    private fun showCard(card: CardPresenter) {
        // Showing the current card again returns here, so a card is never entered twice in a row.
        if (currentCard === card) return
        currentCard?.onExit()
        cardContainer.removeAllViews()
        (card.view.parent as? ViewGroup)?.removeView(card.view)
        cardContainer.addView(card.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        currentCard = card
        card.onEnter(currentSectionId, navFrom)
        // The follow tab is never marked selected, since it only leads into the home card.
        homeTabView.isSelected = card === homeCarouselPresenter
        notificationsTabView.isSelected = card is NotificationsPresenter
        exploreTabView.isSelected = card is ExplorePresenter
    }

    private fun selectPage(targetPageIndex: Int) {
        when (targetPageIndex) {
            // Index 0 needs nothing because callers have just shown the home card; any index other
            // than 0, 2 and 3, such as 1, opens the creation page.
            0 -> Unit
            2 -> showCard(explorePresenter.apply { targetGroupId = contentGuideGroupId })
            3 -> showCard(notificationsPresenter)
            else -> homeCarouselPresenter.showCreationPage()
        }
    }

    /** Returns true if the back press was handled. */
    fun onBackPressed(): Boolean = currentCard?.let { it === homeCarouselPresenter && homeCarouselPresenter.onBackPressed() } ?: false

    /** Shows an education tooltip anchored on the home tab if [showEdu] decides to. */
    fun showEduIfPossible(showEdu: (View) -> Boolean): Boolean = showEdu(homeTabView)

    fun handleNewIntent(targetPageIndex: Int, contentGuideGroupId: String?, navFrom: String?) {
        this.contentGuideGroupId = contentGuideGroupId
        // A null navFrom keeps the previous value, while a null contentGuideGroupId replaces the
        // stored id.
        if (navFrom != null) {
            this.navFrom = navFrom
        }
        showCard(homeCarouselPresenter)
        selectPage(targetPageIndex)
    }

    fun onDestroy() {
        currentCard?.onExit()
        currentCard = null
    }
}
