package flipboard.service

import android.app.Activity
import android.util.Log
import app.ui.Logger
import flipboard.io.SectionRequests
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.Subject

/**
 * Updates sections' feeds from the server. A section already being updated is not fetched again.
 */
object FeedItemHandler {
    private val updating = HashSet<String>()
    private val cancels = io.reactivex.rxjava3.subjects.PublishSubject.create<String>()

    /**
     * Fetches the sections' feeds when [force] is set or they need a refresh; the updated sections are
     * sent to [updateSubject]. Returns whether an update was started.
     */
    @JvmStatic
    fun updateSections(sections: List<Section>, userInitiated: Boolean, force: Boolean, delayMillis: Int = 0, updateSubject: Subject<List<Section>>? = null, activity: Activity? = null): Boolean {
        val toUpdate = synchronized(updating) {
            sections.filter { (force || it.needsFetch()) && updating.add(it.remoteId) }
        }
        if (toUpdate.isEmpty()) return false
        Observable.fromIterable(toUpdate)
            .concatMap { section ->
                SectionRequests.fetchFeed(section)
                    .takeUntil(cancels.filter { it == section.remoteId })
                    .map { section }
                    .doOnError { Log.w(Logger.tag(), "Updating ${section.remoteId} failed", it) }
                    .onErrorResumeNext { Observable.empty() }
                    .doFinally { synchronized(updating) { updating.remove(section.remoteId) } }
            }
            .toList()
            .delaySubscription(delayMillis.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            .subscribe({ updated ->
                updated.forEach { User.eventBus.post(SectionChangedEvent(FlipboardManager.instance.user, it)) }
                updateSubject?.onNext(updated)
                updateSubject?.onComplete()
            }, { updateSubject?.onError(it) })
        return true
    }

    @JvmStatic
    fun updateSection(section: Section, userInitiated: Boolean, force: Boolean) = updateSections(listOf(section), userInitiated, force)

    @JvmStatic
    fun refreshSection(section: Section, userInitiated: Boolean, force: Boolean) = updateSection(section, userInitiated, force)

    @JvmStatic
    fun refreshSections(sections: List<Section>, userInitiated: Boolean, force: Boolean) = updateSections(sections, userInitiated, force)

    @JvmStatic
    fun fetchSection(section: Section, userInitiated: Boolean, force: Boolean) = updateSection(section, userInitiated, force)

    /** Stops the update of the section's feed under way, if any: the section keeps the items it had. */
    @JvmStatic
    fun cancelUpdate(section: Section) = cancels.onNext(section.remoteId)

    /** A refresh asked by the user: always fetches. */
    @JvmStatic
    fun refresh(section: Section, userInitiated: Boolean) = updateSection(section, userInitiated, true)
}

/** Updates of sections' feeds; see [FeedItemHandler]. */
typealias FeedUpdater = FeedItemHandler

/** Fetches the section's feed; returns whether a fetch was started. */
fun Section.fetchItems(userInitiated: Boolean, force: Boolean): Boolean = FeedItemHandler.updateSection(this, userInitiated, force)

/** Fetches the section's feed after [delayMillis] when [force] is set or it needs a refresh. */
fun refreshSection(section: Section, userInitiated: Boolean, force: Boolean, delayMillis: Int): Boolean =
    FeedItemHandler.updateSections(listOf(section), userInitiated, force, delayMillis)
