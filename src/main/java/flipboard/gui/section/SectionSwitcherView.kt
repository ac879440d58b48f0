/*
 * Builds a bottom-sheet dialog that shows a section's header, an options menu and a list of
 * related content, with the list's rows depending on what kind of section it is. The constructor
 * chooses the section to show, wires up the header and options menu, and then branches by section
 * kind. Each branch starts async requests that run on the IO thread and reach the main thread,
 * where they replace the adapter's items and notify it. The dialog's root is a ViewFlipper: the
 * inflated switcher layout is child 0, pushView adds deeper screens after it, and resetFlipper
 * goes back to child 0 and removes the rest. Loading starts during construction, but nothing
 * appears until show() puts the flipper into the dialog. Removing a board source through
 * fetchBoard rebuilds the rows from the updated response by calling buildSubsectionRows again.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuHelper
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.MagazineMenuHelper
import flipboard.io.SectionRequests
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory

import core.R
import editor.BoardSourcesEditor
import menu.MagazineGridHelper
import reactive.ObserverAdapter
import util.insertHashBefore
import app.usage.UsageTracker2

import util.DisplayUtils
import util.StringFormatter
import util.normalize
import util.observeOnComputation
import util.observeOnMain
import util.subscribeOnIo

/**
 * Fast section switcher dialog that shows the options and related content of a section.
 */
class SectionSwitcherView(
    private val activity: FlipboardActivity, section: Section, parentSection: Section? = null, subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null, private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Root view of the dialog; every screen the switcher shows is one child of this flipper.
     */
    private val flipper = ViewFlipper(activity)
    /**
     * Inflating with the flipper as root attaches the layout as the flipper's first child and
     * returns the flipper, so the lookups below search that layout.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.section_switcher, flipper)
    private val headerView: SectionContentGuideHeaderView = contentView.findViewById(R.id.section_content_guide_header)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    private val dialog = SwipeDismissBottomSheetDialog(activity)
    private val adapter = BoardAdapter()
    /**
     * A given parent takes precedence. If the switcher is opened for a subsection, the header and
     * list describe the parent instead.
     */
    private val mainSection = parentSection ?: section

    init {

        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // Topic feeds pass their title through insertHashBefore, and all other kinds use it
        // unchanged; a null title stays null either way.
        headerView.setTitle(if (mainSection.isTopicFeed) mainSection.displayTitle?.insertHashBefore() else mainSection.displayTitle)

        // This local shadows the constructor parameter, so every later use of `section` in init,
        // including the owner lookup in the magazine branch, refers to mainSection.
        val section = mainSection
        var belongsToUser = false
        // Only magazines can set belongsToUser. If the magazine is not found among the user's
        // magazines, or its author id differs from the user's, the flag stays false.
        if (section.isMagazine) {
            val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
            if (magazine != null && FlipboardManager.instance.user.userId == magazine.author.userid) {
                belongsToUser = true
            }
        }

        headerView.setOnDismiss(mainSection) { dialog.dismiss() }
        // Dynamic feeds never show the button. Other sections show it if they are personalizable,
        // belong to the user, or are not owned by anyone according to SectionRequests.
        headerView.setOptionsButtonVisibility(!mainSection.meta.dynamicFeed &&
                (mainSection.isPersonalizable || belongsToUser || !SectionRequests.isOwnedByAnyone(section)))
        // A new popup is built on every click. Any view that a menu action produces is pushed onto
        // the flipper as a new screen.
        headerView.setOnOptionsClick { anchor ->
            val popupMenuHelper = PopupMenuHelper(activity, anchor)
            // && binds tighter than ||, so boards always get board options, while topic feeds get
            // them only for a logged-in user who follows the author.
            if (!FlipboardManager.instance.user.isLoggedOut && mainSection.isTopicFeed && mainSection.isFollowedAuthor || mainSection.isBoard) {
                MagazineMenuHelper.addBoardOptions(popupMenuHelper, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { view ->
                    pushView(view)
                }
            } else if (mainSection.isMagazine) {
                MagazineMenuHelper.addMagazineOptions(popupMenuHelper, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { view ->
                    pushView(view)
                }
            }
            // The generic section options are added after any board or magazine options, for every
            // section kind.
            MagazineGridHelper.addSectionOptions(popupMenuHelper, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false, { view -> pushView(view) })
            popupMenuHelper.show()
        }

        val user = FlipboardManager.instance.user
        val userAccount = user.getAccount("flipboard")
        // Contributors feeds show the current user's account image and name in the header, and the
        // board response supplies the description and the editable page rows.
        if (mainSection.isContributorsFeed) {
            headerView.setHeader(SectionContentGuideHeaderView.Style.SMALL_INLINE, userAccount?.image,
                    StringFormatter.format(activity.getString(R.string.owned_by), userAccount?.name))
            FlipboardManager.instance.flapClient.getBoard(mainSection)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        val firstSection = boardsResponse.results.firstOrNull()
                        // If the response has no results, the description is set to null and
                        // buildSubsectionRows fills the list with nothing.
                        headerView.setDescription(firstSection?.description)
                        buildSubsectionRows(boardsResponse)
                    }
                    .subscribe(ObserverAdapter())

        } else if (mainSection.isBoard) {
            // Boards make two separate requests: one builds the header description and the other
            // builds the content guide list. Each one updates its part of the view when it
            // arrives.
            headerView.setHeader(SectionContentGuideHeaderView.Style.HIDDEN)
            FlipboardManager.instance.flapClient.getBoard(mainSection)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        val items = boardsResponse.results.first().subsections.take(3) // at most 3 topics are named in the description
                        // Example: subsections A, B, C and D are cut to A, B and C, which selects
                        // the three-name string. With one or no subsections, the section's own
                        // title is used instead.
                        val description = when (items.size) {
                            3 -> StringFormatter.format(activity.resources.getString(R.string.team_members_description_3), items[0].title, items[1].title, items[2].title)
                            2 -> StringFormatter.format(activity.resources.getString(R.string.team_members_description_2), items[0].title, items[1].title)
                            else -> StringFormatter.format(activity.resources.getString(R.string.team_members_description_0_or_1), mainSection.displayTitle)
                        }
                        // The formatted string is normalized and converted to plain text before it
                        // goes into the header.
                        headerView.setDescription(description.normalize().toString())
                    }
                    .subscribe(ObserverAdapter())

            // Rows are built on the computation thread and handed to the adapter only after the
            // switch back to the main thread.
            FlipboardManager.instance.flapClient.client.getContentGuide(mainSection.remoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map { contentGuideResponse ->
                        val items = ArrayList<SectionItem>()
                        // Each group produces a header row followed by one row per section. For
                        // example, groups of 3 and 1 sections give 6 rows.
                        for (group in contentGuideResponse.groups) {
                            items.add(SectionHeaderItem(group.title))
                            items.addAll(group.sections.map { contentGuideItem ->
                                val isProfileSection = contentGuideItem.feedType == "profile"
                                SectionImageItem(contentGuideItem.title, contentGuideItem.description, contentGuideItem.service, contentGuideItem.image,
                                        placeholderResId = if (isProfileSection) R.drawable.section_type_profile else R.drawable.empty_placeholder_square,
                                        fitIcon = isProfileSection, onClick = {
                                    contentGuideItem.remoteid?.let {
                                        SectionLinkRouter.create(it, contentGuideItem.feedType, contentGuideItem.title, contentGuideItem.service, contentGuideItem.image?.smallURL)
                                                .navigate(activity, "fast_section_switcher")
                                    }
                                })
                            })
                        }
                        items
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())

        } else if (mainSection.isMagazine) {
            // If the user owns the magazine, the header shows their own account. Otherwise it
            // shows the image from the magazine's profile link and the magazine's author name.
            if (mainSection.isOwnedBy(user)) {
                headerView.setHeader(SectionContentGuideHeaderView.Style.SMALL_INLINE, userAccount?.image,
                        StringFormatter.format(activity.getString(R.string.owned_by), userAccount?.name))
            } else {
                // Because of the shadowing above, this reads mainSection's profile link.
                val ownerSection = section.meta.profileSectionLink
                headerView.setProfileHeader(SectionContentGuideHeaderView.Style.SMALL_INLINE, ownerSection?.image,
                        StringFormatter.format(activity.getString(R.string.owned_by), mainSection.authorName))

            }

            val magazineDescription = mainSection.metaLazy.description
            val itemActivityId = mainSection.coverItem?.itemActivityId
            // If there is a cover item, the description is set only after the social activity
            // fetch calls back. The callback's argument is ignored, and without a cover item the
            // description is set at once.
            if (itemActivityId != null) {
                FlipboardManager.instance.fetchSocialActivity(listOf(itemActivityId)) { _ ->
                    headerView.setDescription(magazineDescription)
                }
            } else {
                headerView.setDescription(magazineDescription)
            }

            // The list's row order is: contributors header, invite row, one row per contributor,
            // and then the sidebar groups added in flatMap.
            FlipboardManager.instance.flapClient.client.getContributors(mainSection.remoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map { contributorsResponse ->
                        val result = ArrayList<SectionItem>()
                        // Ownership by the current user decides both whether the header has a
                        // Share action and whether the invite row is shown.
                        val isMemberOfTeam = mainSection.isOwnedBy(FlipboardManager.instance.user)
                        val contributors = contributorsResponse.contributors
                        // The contributors header is added only when at least one contributor
                        // exists. Team members also get a Share action on it.
                        if (contributors.isNotEmpty()) {
                            val headerActionItem = if (isMemberOfTeam) {
                                SectionHeaderItem(activity.getString(R.string.contributors), activity.getString(R.string.share)) {
                                    IntentFactory.openShare(activity, mainSection.remoteId, "fast_section_switcher")
                                }
                            } else {
                                SectionHeaderItem(activity.getString(R.string.contributors))
                            }
                            result.add(headerActionItem)
                        }

                        // The value is Boolean?. Members always get true, non-members get null
                        // when the magazine has no target, and otherwise it depends on contributor
                        // status and the invite permission. That is why the check below compares
                        // with true.
                        val shouldShowInviteButton = if (isMemberOfTeam) true else {
                            mainSection.meta.magazineTarget?.let { FlipboardManager.instance.user.isContributor(it) &&
                                    mainSection.meta.magazineContributorsCanInviteOthers
                            }
                        }

                        if (shouldShowInviteButton == true) {
                            val inviteItem = SectionActionItem(activity.getString(R.string.add_contributors_title), activity.getString(R.string.add_contributor_subtitle),
                                    R.drawable.ic_show_details_plus) {
                                MagazineActions.openContributors(activity, mainSection, null, "fast_section_switcher")
                            }
                            result.add(inviteItem)
                        }
                        for (entry in contributors) {
                            val authorDisplayName = entry.authorDisplayName
                            // If the author description is null, the username is shown instead.
                            val authorDescription = entry.authorDescription ?: entry.authorUsername
                            val authorImage = Image(smallURL = DisplayUtils.imageUrl(entry.authorImage, entry.service))
                            val sectionItem = SectionImageItem(authorDisplayName, authorDescription,
                                    image = authorImage, placeholderResId = R.drawable.section_type_profile, fitIcon = true, onClick = {
                                // the owner opens the magazine's profile, other contributors their first section link
                                val sectionLink = if (entry.type == "owner") {
                                    mainSection.meta.profileSectionLink
                                } else {
                                    // A non-owner with no section links gets null here, so tapping
                                    // that row does nothing.
                                    val sectionLinks = entry.sectionLinks
                                    if (sectionLinks.isNotEmpty()) {
                                        sectionLinks[0]
                                    } else {
                                        null
                                    }
                                }
                                if (sectionLink != null) {
                                    SectionLinkRouter.createFromLink(sectionLink).navigate(activity, "fast_section_switcher")
                                }
                            })
                            result.add(sectionItem)
                        }
                        result
                    }
                    .flatMap { itemList ->
                        mainSection.getSidebarGroups()
                                .observeOnComputation()
                                .map { sidebarGroups ->
                                    addSidebarGroups(itemList, sidebarGroups)
                                    itemList
                                }
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())

        } else if (mainSection.isTopicFeed) {
            headerView.setHeader(SectionContentGuideHeaderView.Style.HIDDEN)
            // If the follower metric is missing, or cannot be formatted, the header description
            // becomes an empty string.
            mainSection.getMetric("follower")
                    .map { optionalMetric ->
                        val metric = optionalMetric.get()
                        (if (metric != null) DisplayUtils.formatMetric(activity, metric) else null) ?: ""
                    }
                    .observeOnMain()
                    .doOnNext { metricString ->
                        headerView.setDescription(metricString)
                    }
                    .subscribe(ObserverAdapter())

            // check if this is a result of switcher clicking on a subsection
            if (parentSection != null && subsections != null) {
                // Subsection rows are listed only when both a parent and the subsection list were
                // passed; otherwise this branch leaves the list empty. Tapping a row reports the
                // subsection to the caller and then closes the dialog.
                val sectionItems: MutableList<SectionItem> = ArrayList(subsections.size)
                for (subsection: ValidSectionLink in subsections) {
                    val item = SectionImageItem(subsection.title, null, subsection.service, iconImage = subsection.image,
                            placeholderResId = R.drawable.empty_placeholder_square, fitIcon = false, onClick = {
                        onSubsectionSelected?.invoke(subsection)
                        dialog.dismiss()
                    })
                    sectionItems.add(item)
                }
                adapter.setItems(sectionItems)
                adapter.notifyDataSetChanged()
            }
        } else if (mainSection.isFlipboardProfile) {
            // Profiles show the profile link's image in the large top header style.
            val profileLink = mainSection.meta.profileSectionLink
            headerView.setHeader(SectionContentGuideHeaderView.Style.LARGE_TOP, profileLink?.image)
            mainSection.getMetric("follower")
                    .map { optionalMetric ->
                        val metric = optionalMetric.get()
                        val metricString = if (metric != null) {
                            DisplayUtils.formatMetric(activity, metric)
                        } else {
                            null
                        }

                        val description = profileLink?.description ?: ""
                        // If the metric formats to M and the description is D, the result is M,
                        // the separator string, then D. A blank D gives only M, and a missing
                        // metric gives only D, which may be empty.
                        if (metricString == null) description else {
                            if (!description.isBlank()) {
                                metricString + activity.getString(R.string.metric_separator) + description
                            } else {
                                metricString
                            }
                        }
                    }
                    .observeOnMain()
                    .doOnNext { s -> headerView.setDescription(s) }
                    .subscribe(ObserverAdapter())

            // For profiles, the list consists only of the sidebar groups.
            mainSection.getSidebarGroups()
                    .observeOnComputation()
                    .map { sidebarGroups ->
                        val items = ArrayList<SectionItem>()
                        addSidebarGroups(items, sidebarGroups)
                        items
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())

        } else {
            // For every other section kind, the header shows the owner from the profile link if
            // there is one, and is hidden otherwise.
            val sectionLink = mainSection.meta.profileSectionLink
            if (sectionLink != null) {
                headerView.setProfileHeader(SectionContentGuideHeaderView.Style.SMALL_INLINE, sectionLink.image,
                        StringFormatter.format(activity.getString(R.string.owned_by), sectionLink.title))
            } else {
                headerView.setHeader(SectionContentGuideHeaderView.Style.HIDDEN)
            }

            headerView.setDescription(mainSection.metaLazy.description)
            mainSection.getSidebarGroups()
                    .observeOnComputation()
                    .map { sidebarGroups ->
                        val items = ArrayList<SectionItem>()
                        addSidebarGroups(items, sidebarGroups)
                        items
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Each call attaches the flipper as the dialog's content, allows swipe and outside-touch
     * dismissal, shows the dialog and records a usage event for the tap.
     */
    fun show() {
        dialog.setContentView(flipper)
        dialog.swipeDismissable = true
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        UsageTracker2.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, mainSection).submit()
    }

    /**
     * The backward animations are set before switching to child 0, so the return slides in from
     * the left.
     */
    private fun resetFlipper() {
        flipper.setInAnimation(activity, R.anim.card_in_left)
        flipper.setOutAnimation(activity, R.anim.card_out_right)
        flipper.displayedChild = 0
        // Removing from the end keeps the remaining indexes stable. For example, with 3 children
        // it removes index 2, then index 1, and the content layout at index 0 stays.
        while (flipper.childCount > 1) {
            flipper.removeViewAt(flipper.childCount - 1)
        }
    }

    /**
     * A group with no item that has a remoteid is skipped entirely, including its header. Null
     * items are dropped by the same filter.
     */
    private fun addSidebarGroups(items: MutableList<SectionItem>, sidebarGroups: List<SidebarGroup>) {
        for (group in sidebarGroups) {
            val sidebarItems = group.items
            val figuredItems = sidebarItems.filter { feedItem -> feedItem?.remoteid != null }
            if (figuredItems.isNotEmpty()) {
                // A group with usage type "magazines" gets a formatted title, but only on
                // magazines the current user does not own. Every other group keeps its own title.
                val title = if (mainSection.isMagazine && !mainSection.isOwnedBy(FlipboardManager.instance.user) &&
                        "magazines" == group.usageType) {
                    StringFormatter.format(activity.getString(R.string.magazine_about_authors_header), group.title)
                } else {
                    group.title
                }
                val groupHeader = SectionHeaderItem(title)
                items.add(groupHeader)

                items.addAll(figuredItems.map { item ->
                    SectionImageItem(item.title, item.description, image = item.image,
                            placeholderResId = R.drawable.empty_placeholder_square, fitIcon = false, onClick = {
                        SectionLinkRouter.createFromItem(item).navigate(activity, "fast_section_switcher")
                    })
                })
            }
        }
    }

    /**
     * The forward animations are set before moving to the next child, so the new screen slides in
     * from the right. Menu views use the default of false for expandSheet.
     */
    private fun pushView(view: View, expandSheet: Boolean = false) {
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.card_in_right)
        flipper.setOutAnimation(activity, R.anim.card_out_left)
        flipper.displayedChild = flipper.displayedChild + 1
        // Only the sources editor passes true, which also changes the dialog's sheet behavior
        // state.
        if (expandSheet) {
            dialog.behavior.state = 3
        }
    }

    /**
     * When there is a first result, the rows are an "add sources" action, then a header and one
     * row per subsection if there are any. With no result, the adapter is given an empty list.
     */
    private fun buildSubsectionRows(boardsResponse: BoardsResponse) {
        val section = boardsResponse.results.firstOrNull()
        val items = ArrayList<SectionItem>()
        if (section != null) {
            val subSections = section.subsections
            val editPagesHeader = SectionActionItem(activity.getString(R.string.add_sources_row_title), activity.getString(R.string.edit_pages_description),
                    R.drawable.ic_show_details_plus) {
                // After the editor makes a change, the flipper returns to the first screen and the
                // rows are rebuilt from the editor's response. The other lambdas give the editor
                // the subsections and section captured when these rows were built.
                val sourcesEditor = BoardSourcesEditor(activity, { response ->
                    resetFlipper()
                    buildSubsectionRows(response)
                }, { subSections }, { section })
                pushView(sourcesEditor.view, true)
            }
            items.add(editPagesHeader)

            if (!subSections.isEmpty()) {
                items.add(SectionHeaderItem(activity.getString(R.string.pages_on_this_board)))
                items.addAll(subSections.map { sectionTocItem ->
                    val isProfileSection = sectionTocItem.feedType == "profile"
                    // A Section is created for each entry to get its author name and image. The
                    // image falls back from the cover image to the lazy meta image and then to the
                    // entry's available image.
                    val subSection = FlipboardManager.instance.user.createSection(sectionTocItem.remoteid, sectionTocItem.feedType, sectionTocItem.title, sectionTocItem.service, null, false)
                    SectionImageItem(sectionTocItem.title, subSection.authorName,
                            image = subSection.coverImage ?: subSection.metaLazy.image ?: subSection.tocItem?.availableImage,
                            placeholderResId = if (isProfileSection) R.drawable.section_type_profile else R.drawable.empty_placeholder_square,
                            fitIcon = isProfileSection,
                            onClick = {
                                SectionLinkRouter.createFromSection(subSection).navigate(activity, "fast_section_switcher")
                            },
                            actionIconResId = R.drawable.ic_edit_delete_black,
                            actionTintResId = R.color.edit_icon_tint,
                            onActionClick = {
                                fetchBoard(activity, false, sectionTocItem.remoteid, mainSection, section.version, navFrom) { board ->
                                    buildSubsectionRows(board)
                                }
                            })
                })
            }
        }
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Shows a progress dialog that cannot be cancelled, then adds or removes a source
         * depending on isAdd. On success it runs the callback first, then logs the edit with 1 and
         * shows a success message. On error it logs the edit with 0 and shows a failure message.
         * In both cases the progress dialog is dismissed in doFinally.
         */
        private fun fetchBoard(activity: FlipboardActivity, isAdd: Boolean, magazineId: String, board: Section, version: Int, navFrom: String, onSuccess: (BoardsResponse) -> Unit) {
            activity.progressDialogBuilder().setMessage(R.string.load_board).setCancelable(false).show()
            val observable = if (isAdd) {
                FlipboardManager.instance.flapClient.client.addBoardSource(board.boardId, magazineId, version)
            } else {
                FlipboardManager.instance.flapClient.client.removeBoardSource(board.boardId, magazineId, version)
            }
            observable
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { response ->
                        onSuccess(response)
                        MagazineActions.logEditEvent(board, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                        activity.progressDialog.showSuccess(activity.getString(R.string.load_board_success))
                    }
                    .doOnError {
                        MagazineActions.logEditEvent(board, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                        activity.progressDialog.showFailure(activity.getString(R.string.load_board_failed))
                    }
                    .doFinally {
                        activity.dismissProgressDialog()
                    }
                    .subscribe(ObserverAdapter())
        }
    }
}
