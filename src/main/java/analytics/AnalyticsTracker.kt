package analytics

import android.app.Activity
import flipboard.model.LengthenURLResponse
import io.reactivex.rxjava3.subjects.ReplaySubject

/**
 * Where the user came from: the screen that started the current flow, and the values of the last deep link
 * (kept until a sign-in event reports them).
 */
object AnalyticsTracker {
    /** The screen the current flow started from. */
    var source: String? = null
        private set

    var lastNavFrom: String? = null
    var lastSectionId: String? = null
    var lastUrl: String? = null
    var lastReferUrl: String? = null

    /** The lengthened flip.it link of the install referrer, for the first launch to open. */
    val flipitRedirect: ReplaySubject<LengthenURLResponse> = ReplaySubject.create()

    @JvmStatic
    fun setSource(activity: Activity, source: String) {
        this.source = source
    }

    @JvmStatic
    fun setFrom(from: String?) {
        lastNavFrom = from
    }

    @JvmStatic
    fun setSectionId(sectionId: String?) {
        lastSectionId = sectionId
    }

    @JvmStatic
    fun setUrl(url: String?) {
        lastUrl = url
    }

    @JvmStatic
    fun setReferUrl(referUrl: String?) {
        lastReferUrl = referUrl
    }
}
