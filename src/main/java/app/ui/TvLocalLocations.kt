/*
 * Loads the user's local section list once, caches it in memory, and notes which entry has
 * proximity rank 1. The chosen entry's remote id is persisted in global preferences.
 * savedLocalIndex, getProximityRankIndex and saveLocalLocation all read the cache, so they return
 * -1 or do nothing until getLocalSections has emitted.
 */
package app.ui

import flipboard.model.MyListResult
import flipboard.model.ValidSectionLink
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import util.ViewUtils
import io.reactivex.rxjava3.core.Observable

object TvLocalLocations {
    private var sections: List<ValidSectionLink>? = null
    /**
     * This stays -1 until a fetched item has proximity rank 1. If several items do, the last one
     * wins.
     */
    private var proximityRankIndex: Int = -1

    val savedLocalIndex: Int
        get() {
            val localId = AppPreferences.getGlobalPrefs().getString("flipboard_tv_local_location", null)
            var selectedSection: Int? = null
            if (localId != null && sections != null) {
                // indexOfFirst yields -1 when no cached section has the saved id. The result is
                // therefore -1 for a missing id, an empty cache or no match.
                selectedSection = sections!!.indexOfFirst { localId == it.remoteId }
            }
            return if (selectedSection != null) selectedSection else -1
        }

    private fun toValidSectionLinks(myListResult: MyListResult): List<ValidSectionLink> {
        val validSectionsLinks = myListResult.getItems().mapIndexed { index, feedSection ->
                                     val validSectionLink = ValidSectionLink(feedSection.remoteid, title = feedSection.title,
                            service = feedSection.service)
                                     if (feedSection.proximityRank == 1) {
                                         proximityRankIndex = index
                                     }

                                     validSectionLink
                                 }

        sections = validSectionsLinks
        return validSectionsLinks
    }

    // use locally cached list if exists
    fun getLocalSections(): Observable<List<ValidSectionLink>> {
        // A cached list is emitted at once. Otherwise the list is fetched with the app's
        // schedulers, and the mapping step fills the cache and the proximity index as a side
        // effect.
        return sections?.let { Observable.just(it) }
                  ?: ViewUtils.applySchedulers(
                          FlipboardManager.instance.flap.client.getMyThanksLists("local")
                  ).map { toValidSectionLinks(it) }
    }

    fun getProximityRankIndex(): Int {
        return proximityRankIndex
    }

    fun saveLocalLocation(position: Int) {
        // position must be inside the cached list, or get throws. With no cache, nothing is saved.
        sections?.get(position)?.let { localSectionLink ->
            AppPreferences.getGlobalPrefs().edit().putString("flipboard_tv_local_location", localSectionLink.remoteId)
                    .apply()
        }
    }
}
