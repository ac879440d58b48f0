package flipboard.io

import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import events.EditionChangedEvent
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.ContentApi
import flipboard.service.FavoritesFullException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import json.FlipmagVariables
import okhttp3.ResponseBody
import reactive.EventBus
import java.io.IOException

/** The sections of the home carousel (the favorites) and the ones the user hid from it (the opt-outs). */
class FavoritesAndOptOuts(val favorites: List<Section>, val optOuts: List<Section>)

/** The result of a change of the favorites: the sections that came in, the ones that went out, and the new state. */
class FavoritesChange(val added: List<Section>, val removed: List<Section>, val favoritesAndOptOuts: FavoritesAndOptOuts)

/** The result of adding a section to the home carousel. */
class SectionResponse(val section: Section, val favoritesAndOptOuts: FavoritesAndOptOuts)

/** The sections of the home carousel, in order. */
class SectionsResult(val sections: List<Section>)

typealias FavoritesManager = SectionRequests

/**
 * Reads and changes the user's home carousel sections (the carousel favorites) on the server, keeps the last
 * state that the server sent with its version, and posts the changes on [eventBus].
 */
object SectionRequests {
    sealed class Event {
        /** The sections of the home carousel changed: the home reloads them. */
        class SectionsChanged(val sections: List<Section>) : Event()
        class FavoritesChanged(val favoritesAndOptOuts: FavoritesAndOptOuts) : Event()
    }

    /** The server's error code when the home carousel has no room for another section. */
    private const val ERROR_FAVORITES_FULL = 1120

    /** The number of items asked for in a page of a section's feed. */
    private const val FEED_PAGE_SIZE = 20

    val instance: SectionRequests get() = this

    val eventBus = EventBus<Event>()
    val requestEvents: EventBus<Event> get() = eventBus

    @Volatile
    private var version = 0

    @Volatile
    private var current = FavoritesAndOptOuts(emptyList(), emptyList())

    private val api: ContentApi get() = FlipboardManager.instance.flapClient.client

    /** The last state of the home carousel favorites that the server sent. */
    fun all(): FavoritesAndOptOuts = current

    private fun toSection(toc: TocSection): Section = FlipboardManager.instance.user.getSection(toc.remoteid) ?: Section(toc)

    /** Keeps the state in a favorites response of the server. */
    private fun store(response: FavoritesResponse): FavoritesAndOptOuts {
        if (!response.success) {
            if (response.errorcode == ERROR_FAVORITES_FULL) throw FavoritesFullException(response.errormessage)
            throw IOException(response.errormessage)
        }
        version = response.version
        val state = FavoritesAndOptOuts(response.favorites.orEmpty().map(::toSection), response.optOuts.orEmpty().map(::toSection))
        current = state
        return state
    }

    private fun changed(state: FavoritesAndOptOuts): FavoritesAndOptOuts {
        eventBus.post(Event.FavoritesChanged(state))
        eventBus.post(Event.SectionsChanged(state.favorites))
        return state
    }

    fun favoritesAndOptOuts(): Observable<FavoritesAndOptOuts> =
        api.getCarouselFavorites(version, System.currentTimeMillis()).map(::store)

    fun fetchHomeSections(): Observable<SectionsResult> = favoritesAndOptOuts().map { SectionsResult(it.favorites) }

    fun currentSections(): List<Section> = current.favorites

    fun favoriteCount(): Int = current.favorites.size

    val followedTopicCount: Int
        get() = current.favorites.count { it.isTopic }

    fun isFavorite(remoteId: String): Boolean = current.favorites.any { it.matchesRemoteId(remoteId) }

    fun isFavorite(section: Section): Boolean = isFavorite(section.remoteId)

    fun isInHome(section: Section): Boolean = isFavorite(section)

    /** Whether the section belongs to a user (a magazine, a board or a profile), so that it is not the user's to change. */
    fun isOwnedByAnyone(section: Section): Boolean = section.userId.let { it != null && it != "0" }

    /** The favorites that the user made from the topic: the boards that have it as root topic. */
    fun getFavoritesForTopic(topicRemoteId: String): List<Section> = current.favorites.filter { section ->
        section.isBoard && section.meta.rootTopic?.let { Section.isSameRemoteId(it, topicRemoteId) } == true
    }

    fun addSection(section: Section, navFrom: String): Observable<SectionResponse> =
        api.addCarouselSection(version, section.remoteId, section.title, section.imageUrl)
            .map { response -> SectionResponse(section, changed(store(response))) }

    /** Adds each of [sections] to home, one after the other. */
    fun addSectionsToHome(sections: List<Section>, navFrom: String): Observable<SectionResponse> =
        Observable.fromIterable(sections).concatMap { addSection(it, navFrom) }

    fun addToHome(section: Section, navFrom: String): Observable<SectionResponse> = addSection(section, navFrom)

    fun saveSection(section: Section, navFrom: String): Observable<SectionResponse> = addSection(section, navFrom)

    fun removeFavorites(sections: List<Section>, navFrom: String): Observable<FavoritesChange> =
        api.removeCarouselFavorites(version, sections.map { it.remoteId })
            .flatMap { result ->
                if (!result.success) throw IOException(result.errormessage)
                favoritesAndOptOuts()
            }
            .map { state -> FavoritesChange(emptyList(), sections, changed(state)) }

    fun removeFavorite(section: Section, navFrom: String): Observable<FavoritesChange> = removeFavorites(listOf(section), navFrom)

    fun removeSection(section: Section, navFrom: String): Observable<FavoritesChange> = removeFavorites(listOf(section), navFrom)

    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> =
        api.moveCarouselFavorite(version, fromIndex, toIndex)
            .flatMap { result ->
                if (!result.success) throw IOException(result.errormessage)
                favoritesAndOptOuts()
            }
            .map(::changed)

    /** Takes a section that the server puts in the home by itself (a dynamic feed) out of the home. */
    fun hideSection(section: Section): Observable<FavoritesAndOptOuts> =
        api.optOutCarouselFavorites(listOf(section.remoteId)).map { changed(store(it)) }

    fun unhideSection(section: Section): Observable<FavoritesAndOptOuts> =
        api.optInCarouselFavorites(listOf(section.remoteId)).map { changed(store(it)) }

    /** Reads the home sections again and lets the home reload them. */
    fun refresh() {
        favoritesAndOptOuts().subscribeOn(Schedulers.io())
            .doOnNext { state -> eventBus.post(Event.SectionsChanged(state.favorites)) }
            .subscribe(EditionChangedEvent())
    }

    /** Reads the user's boards, which updates the board sections of the user, then lets the home reload. */
    fun syncBoards() {
        FlipboardManager.instance.flapClient.fetchAllBoards().subscribeOn(Schedulers.io())
            .doOnNext { eventBus.post(Event.SectionsChanged(current.favorites)) }
            .subscribe(EditionChangedEvent())
    }

    /**
     * Reads the section's feed from the server and makes it the section's items (the sidebar items go to the
     * section's sidebar); the progress goes to the section's item events. [ngl] asks for the NGL form of the feed.
     */
    fun fetchFeed(section: Section, ngl: Boolean = false): Observable<List<FeedItem>> = fetchFeedPage(section, ngl, null)

    /**
     * Reads the next page of the section's feed, the one after its [Section.nextPageKey], and adds its items to the
     * section's items; nothing when the section has no more or is being fetched.
     */
    fun fetchMore(section: Section, ngl: Boolean = false): Observable<List<FeedItem>> {
        val pageKey = section.nextPageKey
        if (!section.hasMore() || pageKey == null || section.isInProgress) return Observable.empty()
        return fetchFeedPage(section, ngl, pageKey)
    }

    /** The first page of the feed when [pageKey] is null, else the page after the item that carries it. */
    private fun fetchFeedPage(section: Section, ngl: Boolean, pageKey: String?): Observable<List<FeedItem>> {
        val bus = section.itemObservers
        val loadMore = pageKey != null
        return api.fetchFeedPage(section.remoteId, FEED_PAGE_SIZE, pageKey, ngl).subscribeOn(Schedulers.io())
            .doOnSubscribe {
                section.setInProgress(true)
                bus.post(Section.ItemEvent.FetchTriggered())
            }
            .map { readItems(section, it) }
            .doOnNext { all ->
                val (sidebar, items) = all.partition { it.isSidebar() }
                sidebar.forEach(section::handleSidebarItem)
                if (loadMore) {
                    // the key is used: the next page's key is on its last item, if the server has more
                    section.items.filter { it.nextPageKey == pageKey }.forEach { it.nextPageKey = null }
                    section.setItems(section.items + items)
                } else {
                    section.setItems(items)
                }
                section.setHasMore(all.lastOrNull()?.nextPageKey != null)
                section.setLoadedData(true)
                section.findTocItem()
                section.markUpdated(true)
                section.saveChanges()
                bus.post(Section.ItemsEvent.Beginning(loadMore))
                bus.post(Section.ItemsEvent.Middle(loadMore))
                items.forEach { bus.post(Section.ItemsEvent.ItemLoaded(loadMore, it)) }
                bus.post(Section.SectionItemEvent.End(loadMore))
                section.notifyObservers(Section.SectionUpdate.END_UPDATE, true)
            }
            .doOnError { bus.post(Section.SectionItemEvent.Error(loadMore, it)) }
            .doFinally { section.setInProgress(false) }
    }

    /**
     * Reads a feed stream: JSON objects one after the other. An object with success false is the server's error
     * for the whole request; the metadata object gives [section] its title and feed type.
     */
    private fun readItems(section: Section, body: ResponseBody): List<FeedItem> {
        val gson = FlipmagVariables.getGson()
        val items = ArrayList<FeedItem>()
        body.use {
            val reader = JsonReader(it.charStream())
            reader.isLenient = true
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                val element = gson.fromJson<JsonObject>(reader, JsonObject::class.java)
                val success = element.get("success")
                if (success != null && !success.asBoolean) {
                    throw IOException(element.get("errormessage")?.asString ?: "request failed")
                }
                val item = gson.fromJson(element, FeedItem::class.java)
                // a section opened by its id has no title or feed type until its feed names them
                if (item.isType("metadata")) section.sectionInfo.apply { title = item.title; feedType = item.feedType } else items.add(item)
            }
        }
        return items
    }
}
