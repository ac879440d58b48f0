package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.model.UserState
import flipboard.model.ValidSectionLink
import json.FlipmagVariables
import reactive.EventBus

/**
 * The current user: its id, accounts, followed sections, magazines and state (muted authors,
 * sources...). A new install starts with a guest user (id "0") following the cover stories.
 */
class User2(private val udid: String) : User() {

    enum class UserActionType { DISINTEREST, FLAGGED_ITEM, MUTED_ITEM, OFF_TOPIC, REPORT_PAYWALL, UNMUTED_SOURCE }

    /** The user acted on an item (flagged, muted, reported...). */
    class ContentUpdateEvent(val type: UserActionType, val item: FeedItem)

    /** A group item of a section changed. */
    class Event(val section: FeedItem)

    /** A message about [item] (the string [messageRes]), for the screens that show the item. */
    class ItemMessageEvent(val item: FeedItem, val messageRes: Int)

    /**
     * "0" is the guest id; isGuest and everything built on it compare against it.
     */
    @JvmField
    var userId: String = "0"
    val uid: String get() = userId

    /** Connected service accounts by service name. */
    @JvmField
    val accounts = LinkedHashMap<String, Account>()

    private val sectionList = ArrayList<Section>()
    private val magazineList = ArrayList<Magazine>()
    /**
     * Remote ids marked by markPendingUnfollow. Following or unfollowing the section removes its
     * mark.
     */
    private val pendingUnfollows = HashSet<String>()

    /** Requests are posted on the app-wide bus; this user's items on [socialEventBus]. */
    val eventBus: EventBus<Any> get() = User.eventBus
    val socialEventBus = EventBus<Any>()
    val syncStateBus = EventBus<User.Message>()
    val itemMessages = EventBus<ItemMessageEvent>()

    /** What the pages do when the user hides an item ([HideItem]) or the items that match a rule ([HideMatchingItems]). */
    sealed class HideEvent(val messageRes: Int)
    class HideItem(val item: FeedItem, messageRes: Int) : HideEvent(messageRes)
    class HideMatchingItems(messageRes: Int) : HideEvent(messageRes)

    enum class MuteEventType { MUTED_SOURCE, UNMUTED_SOURCE }

    /** A source (the domain of [item]) muted or unmuted. */
    class MuteEvent(private val type: MuteEventType, val item: FeedItem) {
        fun type(): MuteEventType = type
    }

    /** A link of the section menu that opens a page on the web. */
    class WebLink(val title: String, val url: String)

    val itemMessageBus = EventBus<HideEvent>()
    val muteEventBus = EventBus<MuteEvent>()

    init {
        // a mute from the item menu, and its undo, reach the pages that show the source's items
        eventBus.events().ofType(ContentUpdateEvent::class.java).subscribe {
            // Only these two action types are acted on here; all others are ignored.
            if (it.type == UserActionType.MUTED_ITEM) itemMessageBus.post(HideMatchingItems(resources.R.string.item_hidden))
            if (it.type == UserActionType.UNMUTED_SOURCE) muteEventBus.post(MuteEvent(MuteEventType.UNMUTED_SOURCE, it.item))
        }
    }

    /** The notifications the user has not seen yet; [UnreadNotificationsUpdated] tells of a change. */
    var unreadNotificationCount = 0

    /** Set when local changes wait to be synced with the server. */
    var pendingSync: Long? = null
        private set
    private var expiresAt: Long? = null
    /**
     * Counts changes so that a finished save can tell whether the state changed while it was in
     * flight.
     */
    private var stateChanges = 0

    /**
     * State and data start non-null, so userState.state.data is read without null checks.
     */
    var userState: UserState = UserState().apply {
        state = UserState.State().apply { data = UserState.Data() }
    }
        private set

    var isSubscriber = false

    /** Whether only the user's followers see the profile. */
    var privateProfile = false

    // The user chose not to show how many follow them
    var followersCountHidden = false

    val coverStories: Section = Section(COVER_STORIES_ID, "coverstories", null, "flipboard", null, false)

    init {
        // The cover stories are always first in sectionList: unfollowSection never removes them
        // and clearAll keeps them. followedSections leaves them out.
        sectionList.add(coverStories)
    }

    fun getUdid() = udid

    fun isGuest() = userId == "0"
    val isAnonymous: Boolean get() = isGuest()
    val isLoggedIn: Boolean get() = !isGuest()
    val isLoggedOut: Boolean get() = isGuest()

    /**
     * The getter is renamed so that it does not clash with the isSignedIn() function on the JVM.
     */
    @get:JvmName("isUserSignedIn")
    val isSignedIn: Boolean get() = !isGuest() && accounts.containsKey("flipboard")
    fun isSignedIn() = isSignedIn

    /** Whether the user is signed in to the given service. */
    fun isSignedIn(service: String?) = getAccount(service) != null

    val isReadOnly: Boolean get() = isGuest()
    /**
     * A guest may follow up to maxFavoritesCount sections, not counting the cover stories.
     */
    val isFollowRestricted: Boolean get() = isGuest() && followedSections.size >= AppConfig.settings().maxFavoritesCount
    val isBriefingPlus: Boolean get() = FlipboardManager.instance.isBriefingPlus
    val isLikeDisabled: Boolean get() = isBriefingPlus
    val isSynced: Boolean get() = pendingSync == null

    fun isScrollerDisabled() = globalUserSharedPrefs.getBoolean("pref_key_disable_scroller", false)

    // Accounts
    fun getAccount(service: String?): Account? = service?.let { accounts[it] }

    /** The user's subscription status at a content service, as the service's account gives it. */
    fun getSubscriptionStatus(service: String?): String? = getAccount(service)?.userService?.subscriptionStatus

    /** The HTML that the service's account gives for the end of its articles. */
    fun getServiceHtml(service: String?): String? = getAccount(service)?.userService?.serviceHtml

    /** Whether the user has an account of the service whose section [remoteId] is. */
    fun isLoggedInToService(remoteId: String?) = getAccount(remoteId?.substringBefore('/')) != null

    /** Whether tiles show the Briefing images of sections (in the Briefing app). */
    fun useBriefingImages() = isBriefingPlus
    fun findAccount(service: String?) = getAccount(service)
    fun usernameForService(service: String?): String? = getAccount(service)?.username

    fun addAccount(userService: UserService) {
        val account = Account(userService)
        // Accounts are keyed by service, so a second account of the same service replaces the
        // first.
        accounts[account.service] = account
    }

    /** Takes the state that the server holds for the user. */
    fun updateState(state: UserState) {
        userState = state
    }

    /** Takes the user's service accounts as the server now sends them. */
    fun updateServices(services: List<UserService>?) {
        // A null list does nothing. Accounts missing from the list are kept, since accounts are
        // only added or replaced.
        services?.forEach { addAccount(it) }
    }

    // Sections
    val sections: List<Section> get() = sectionList
    val followedSections: List<Section> get() = sectionList.filter { !it.isCoverStories() }

    fun getSection(remoteId: String?): Section? = remoteId?.let { id -> sectionList.firstOrNull { it.getRemoteId() == id } }
    /** The user's section of that id (of one of the user's magazines: its magazine section), or a new section for it; none for no id. */
    fun getSectionById(remoteId: String?): Section? = remoteId?.let { id -> getSection(id) ?: getMagazine(id)?.let { getMagazineSection(id, it.feedType, it.title, it.service, it.imageURL, it.magazineVisibility == MagazineVisibility.privateMagazine) } ?: Section(id, null, null, null, null, false) }
    fun findSectionById(remoteId: String?) = getSection(remoteId)
    fun isFollowing(section: Section) = getSection(section.getRemoteId()) != null
    fun findSection(remoteId: String?) = getSection(remoteId)
    fun findSection(link: FeedSectionLink) = getSection(link.remoteid)

    /** The followed section of the link, or a new section for it. */
    fun getSectionForLink(link: ValidSectionLink): Section =
        getSection(link.remoteId) ?: createSection(link.remoteId, link.feedType, link.title, link.service, link.image?.imageUrl, link.isPrivate)

    fun getSectionByLink(link: ValidSectionLink) = getSectionForLink(link)

    /**
     * When the section is already in the user's list, that section is returned and the other
     * arguments are ignored. A new section is not added to the list.
     */
    fun createSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        getSection(remoteId) ?: Section(remoteId, feedType, title, service, imageUrl, isPrivate)

    fun getSectionFor(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) =
        createSection(remoteId, feedType, title, service, imageUrl, isPrivate)

    fun getOrCreateSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, hidden: Boolean): Section =
        createSection(remoteId, feedType, title, service, imageUrl, hidden)

    /**
     * Keeps one section object per magazine id for the life of this user. A section of that id in
     * the user's list takes precedence.
     */
    private val magazineSections = HashMap<String, Section>()

    /** The section of a magazine, one for each magazine; its meta (target, author) is taken from the user's magazine of that id. */
    fun getMagazineSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        (getSection(remoteId) ?: magazineSections.getOrPut(remoteId) { createSection(remoteId, feedType, title, service, imageUrl, isPrivate) }).also { section ->
            getMagazine(remoteId)?.let { magazine ->
                section.meta.magazineTarget = magazine.magazineTarget
                section.meta.magazineContributorsCanInviteOthers = magazine.magazineContributorsCanInviteOthers
                section.meta.authorDisplayName = magazine.author?.authorDisplayName
                section.meta.authorUsername = magazine.author?.authorUsername
                section.meta.authorImage = magazine.author?.authorImage
                section.tocSection.userid = magazine.author?.userid
            }
        }

    /** The section that the link names: the user's, else a new one. */
    fun sectionFor(link: FeedSectionLink): Section = createSection(link.remoteid, link.feedType, link.title, link.service, link.getImage(), link._private)

    fun addSection(section: Section) {
        // A section whose remote id is already in the list is ignored, and no event is posted.
        if (getSection(section.getRemoteId()) == null) {
            sectionList.add(section)
            User.eventBus.post(SectionChangedEvent(this, section))
        }
    }

    /** Adds [section] as the first launch and the pickers do; the position, sync and tracking values are the server's business. */
    fun addSection(section: Section, position: Int, subscribe: Boolean, sync: Boolean, navFrom: String?, method: String?, target: String?) =
        addSection(section)

    fun updateSection(section: Section) {
        // Replaces by remote id and keeps the position. A section that is not in the list is not
        // added.
        val index = sectionList.indexOfFirst { it.getRemoteId() == section.getRemoteId() }
        if (index >= 0) {
            sectionList[index] = section
            User.eventBus.post(SectionUserEvent(this, section))
        }
    }

    fun followSection(section: Section?, notify: Boolean, sync: Boolean, navFrom: String?, metricUrl: String? = null, feedId: String? = null, showUndo: Boolean = false): Section? {
        section ?: return null
        // Following cancels a pending unfollow.
        pendingUnfollows.remove(section.getRemoteId())
        section.tocSection.isFollowingAuthor = true
        addSection(section)
        // Posted even when the section was already followed and addSection added nothing.
        if (notify) User.eventBus.post(FollowingChanged(section, true))
        if (sync) markNeedsSync()
        return section
    }

    fun follow(section: Section, notify: Boolean, sync: Boolean, navFrom: String?, metricUrl: String?, ad: Any?, feedId: String?, onFollowed: (Section) -> Unit) {
        followSection(section, notify, sync, navFrom, metricUrl, feedId)
        onFollowed(section)
    }

    fun unfollowSection(section: Section?, sync: Boolean, navFrom: String?, metricUrl: String? = null, ad: Any? = null, feedId: String? = null) {
        section ?: return
        // The pending mark is cleared even when the section turns out not to be followed.
        pendingUnfollows.remove(section.getRemoteId())
        section.tocSection.isFollowingAuthor = false
        // The cover stories never match. Events and sync happen only when something was actually
        // removed.
        if (sectionList.removeAll { it.getRemoteId() == section.getRemoteId() && !it.isCoverStories() }) {
            User.eventBus.post(SectionRemovedEvent(this, section))
            User.eventBus.post(FollowingChanged(section, false))
            if (sync) markNeedsSync()
        }
    }

    fun unfollow(section: Section, sync: Boolean, navFrom: String?, metricUrl: String?, ad: Any?) =
        unfollowSection(section, sync, navFrom, metricUrl, ad)

    fun removeSection(section: Section, sync: Boolean, navFrom: String?, metricUrl: String?, ad: Any?) =
        unfollowSection(section, sync, navFrom, metricUrl, ad)

    /** Marks the section while its unfollow waits for the confirmation; it stays followed until then. */
    fun markPendingUnfollow(section: Section) {
        pendingUnfollows.add(section.getRemoteId())
        // Listeners hear of the unfollow while the section is still in the list.
        User.eventBus.post(FollowingChanged(section, false))
    }

    /** Moves the section at [from] in the user's list to [to] (1 is the top, after the cover stories); [sync] saves the order on the server. */
    fun moveSection(from: Int, to: Int, sync: Boolean) {
        // Out-of-range or equal indexes do nothing. With [C,A,B,D], from=3 and to=1 gives
        // [C,D,A,B], and from=1 and to=3 gives [C,B,D,A].
        if (from !in sectionList.indices || to !in sectionList.indices || from == to) return
        val section = sectionList.removeAt(from)
        sectionList.add(to, section)
        User.eventBus.post(SectionUserEvent(this, section))
        if (sync) markNeedsSync()
    }

    fun refreshSections() {
        sectionList.forEach { User.eventBus.post(SectionChangedEvent(this, it)) }
    }

    // Magazines
    @get:JvmName("magazineList")
    val magazines: List<Magazine> get() = magazineList
    fun magazines(): List<Magazine> = magazineList
    private var magazinesRefreshing = false

    /** Reads the user's magazines again from the server; unless [force], not while a read is already running. */
    fun refreshMagazines(force: Boolean) {
        // With force a second read starts while one is running, and the first to finish resets the
        // flag.
        if (magazinesRefreshing && !force) return
        magazinesRefreshing = true
        // Errors are dropped, and so is a response without magazines; both leave the current list
        // as it is.
        FlipboardManager.instance.flapClient.client.getUserInfo(0).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally { magazinesRefreshing = false }
            .subscribe({ info ->
                info.magazines?.let { magazines ->
                    magazineList.clear()
                    magazines.forEach { saveMagazine(it) }
                }
            }, {})
    }

    /** The magazines of others that the user contributes to. */
    val contributorMagazines: List<Magazine> get() = magazineList.filter { it.author != null && it.author?.userid != userId }

    val boardSections: List<Section> get() = sectionList.filter { it.isBoard }

    /**
     * A magazine with a null remoteid never matches, so a null id finds nothing.
     */
    fun getMagazine(remoteId: String?) = magazineList.firstOrNull { it.remoteid != null && it.remoteid == remoteId }
    fun findMagazineByRemoteId(remoteId: String?) = getMagazine(remoteId)
    fun findMagazineByTarget(target: String?) = magazineList.firstOrNull { it.magazineTarget != null && it.magazineTarget == target }
    /**
     * Looks up by remote id first, then by target.
     */
    fun findMagazine(id: String?) = getMagazine(id) ?: findMagazineByTarget(id)

    /**
     * With no magazine of that target the answer is false. A magazine without an author counts as
     * another user's, since its null userid differs from userId.
     */
    fun isContributor(magazineTarget: String) = findMagazineByTarget(magazineTarget)?.let { it.author?.userid != userId } ?: false

    fun canAddToMagazine(section: Section) = !isGuest() && section.isMagazine && getMagazine(section.getRemoteId()) != null

    fun saveMagazine(magazine: Magazine) {
        // Replaces by remoteid and keeps the position; otherwise the magazine is appended.
        val index = magazineList.indexOfFirst { it.remoteid == magazine.remoteid }
        if (index >= 0) magazineList[index] = magazine else magazineList.add(magazine)
    }

    /** Saves the magazine's changes on the server, then locally. */
    fun updateMagazine(magazine: Magazine, callback: FlapService.ResponseCallback<Map<String, Any>>) {
        FlipboardManager.instance.flap.editMagazine(this, magazine, object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                // The local copy changes only after the server accepts the edit; on failure it is
                // left as it was.
                saveMagazine(magazine)
                // the magazine's section (its screen, sheets and dialogs) takes the new title; its feed is read again
                getSectionById(magazine.remoteid)?.let { it.tocSection.title = magazine.title; FeedItemHandler.refresh(it, false) }
                callback.onSuccess(result)
            }

            override fun onFailure(errorMessage: String) = callback.onFailure(errorMessage)
        })
    }

    // Items
    fun removeItem(item: FeedItem) {
        socialEventBus.post(User.ItemRemoved(item))
    }

    // State: muted authors and sources
    val stateCopy: UserState get() = FlipmagVariables.fromJson(FlipmagVariables.toJson(userState), UserState::class.java) ?: userState

    fun muteAuthors(authors: List<UserState.MutedAuthor>) {
        // A sync starts only when muteAuthors reports a change.
        if (userState.muteAuthors(authors)) markNeedsSync()
    }

    /** The item stops showing in the feeds (its URL is among the state's hidden ones). */
    fun hideItem(item: FeedItem) {
        // The hide message is posted even when the URL was already hidden.
        if (userState.addHiddenURL(item.sourceURL)) markNeedsSync()
        itemMessageBus.post(HideItem(item, resources.R.string.item_hidden))
    }

    fun muteAuthor(author: FeedSectionLink) = muteAuthors(listOf(UserState.MutedAuthor().apply {
        serviceName = author.service
        authorID = author.userID
        authorUsername = author.username
        authorDisplayName = author.title
    }))

    /** The item is among the state's hidden ones or muted. */
    fun isItemHidden(item: FeedItem): Boolean = userState.isHiddenURL(item.sourceURL) || isMuted(item, false)

    /** A section is read-only for a guest, and a magazine for whoever doesn't own it. */
    fun isReadOnly(section: Section): Boolean = isReadOnly || (section.isMagazine && !section.isOwnedBy(this))

    /** Every user gets the section menu, except in the Briefing+ app. */
    fun showsSectionMenu(): Boolean = !isBriefingPlus

    /** The section menu's links to the web for a section at [url]: its page on the web. */
    fun webLinksFor(url: String?): List<WebLink> =
        if (url.isNullOrEmpty()) emptyList() else listOf(WebLink(FlipboardManager.instance.appContext.getString(resources.R.string.view_on_web), url))

    /** Items of the domain stop showing in the feeds. */
    fun muteDomain(domain: String?) {
        val domains = userState.state.data.mutedSourceDomains
        // A null or already muted domain changes nothing and does not sync.
        if (domain != null && !domains.contains(domain)) {
            domains.add(domain)
            markNeedsSync()
        }
    }

    fun unmuteAuthors(authors: List<UserState.MutedAuthor>) {
        // This always marks a sync, even when none of the authors were muted.
        userState.state.data.getMutedAuthors().removeAll(authors)
        markNeedsSync()
    }

    fun unmuteSourceDomains(domains: List<String>) {
        userState.state.data.mutedSourceDomains.removeAll(domains)
        markNeedsSync()
    }

    /** Whether the author with the user id [authorId] is muted. */
    fun isMuted(authorId: String): Boolean = userState.state.data.getMutedAuthors().any { it.authorID == authorId }

    /** An item is muted when its author or its source domain is muted; curated feeds only mute by source. */
    fun isMuted(item: FeedItem, curated: Boolean): Boolean {
        val data = userState.state.data
        // A domain match applies to curated feeds as well. Authors match only with the same
        // service and a non-null username.
        if (item.sourceDomain != null && data.mutedSourceDomains.contains(item.sourceDomain)) return true
        return !curated && data.getMutedAuthors().any {
            it.serviceName == item.service && it.authorUsername != null && it.authorUsername == item.authorUsername
        }
    }

    /** Marks the user's state changed; with [sync] it is saved on the server. */
    fun markChanged(sync: Boolean) {
        userState.modified = true
        if (sync) markNeedsSync()
    }

    /** The push notifications the user subscribes to, by setting; kept in the user's state on the server. */
    fun getPushNotificationSubscriptions(): MutableMap<String, Boolean>? = userState.state.data.pushNotificationSettings?.toMutableMap()

    fun updatePushNotificationSubscriptions(subscriptions: Map<String, Boolean>?) {
        userState.state.data.pushNotificationSettings = subscriptions
        markNeedsSync()
    }

    // Sync with the server
    private fun markNeedsSync() {
        // Only the first unsynced change starts a save. While one is pending, later changes just
        // raise the counter that the save checks.
        userState.modified = true
        stateChanges++
        if (pendingSync == null) {
            // Holds the time of the first unsynced change, and is cleared only by a successful
            // save.
            pendingSync = System.currentTimeMillis()
            sync("changed", 0L)
        }
    }

    /** Saves the pending state on the server after [delayMillis]; progress goes to [syncStateBus]. */
    fun sync(reason: String?, delayMillis: Long) {
        // With nothing pending, SYNC_NOT_REQUIRED is posted at once and no request is made.
        if (pendingSync == null) {
            syncStateBus.post(User.Message.SYNC_NOT_REQUIRED)
            return
        }
        FlipboardManager.instance.postDelayed(delayMillis) {
            syncStateBus.post(User.Message.SYNC_STARTED)
            // the state's data carries the followed sections
            userState.state.data.tocSections = followedSections.map { it.tocSection }
            // The change count when this save starts, compared once the save returns.
            val changes = stateChanges
            FlipboardManager.instance.flapClient.saveUserState(userState)
                .subscribe({ saved ->
                    if (changes != stateChanges) {
                        // When the state changed during the save, the server's copy is not taken,
                        // because that would drop those changes. Only its revision is taken, and
                        // the newer local state is saved again.
                        userState.revision = saved.revision
                        sync(reason, 0L)
                        return@subscribe
                    }
                    // The server's copy replaces the local one only when nothing changed
                    // meanwhile.
                    userState = saved
                    pendingSync = null
                    syncStateBus.post(User.Message.SYNC_SUCCEEDED)
                }, {
                    // pendingSync stays set, so markNeedsSync starts no further save. The next
                    // save needs an explicit sync() call.
                    syncStateBus.post(User.Message.SYNC_FAILED)
                })
        }
    }

    // Expiry of the stored settings (ToC layout)
    fun hasExpiredAt(time: Long) = expiresAt?.let { time >= it } ?: false
    /**
     * Null clears the expiry, so hasExpiredAt is false for every time. A time equal to the expiry
     * counts as expired.
     */
    fun setExpiresAt(time: Long?) {
        expiresAt = time
    }

    fun isTocStale(time: Long) = hasExpiredAt(time)
    fun clearTocSetting(time: Long?) = setExpiresAt(time)

    /** Forgets everything of this user (on sign-out). */
    fun clearAll() {
        // The cover stories survive sign-out, and the rest of sectionList is emptied.
        sectionList.retainAll { it.isCoverStories() }
        magazineList.clear()
        accounts.clear()
        pendingUnfollows.clear()
        pendingSync = null
        expiresAt = null
        userState = UserState().apply { state = UserState.State().apply { data = UserState.Data() } }
    }

    companion object {
        const val COVER_STORIES_ID = "auth/flipboard/coverstories"

        val eventBus: EventBus<Any> get() = User.eventBus
        /**
         * Both are the same bus as User.eventBus.
         */
        val BUS: EventBus<Any> get() = User.eventBus

        /** Requests between the screens that act on the user's magazines. */
        @JvmField
        val bus = EventBus<BusEvent>()
    }
}

