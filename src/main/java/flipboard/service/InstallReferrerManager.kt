/*
 * Reads the install referrer once per install and turns it into attribution data.
 * fetchInstallReferrer returns at once if the referrer was already read. Otherwise it waits for
 * the first Ready activity event, starts an InstallReferrerClient and drops the subscription.
 * ReferrerStateListener passes the referrer query string to processReferrer. processReferrer
 * parses its parameters and, within one hour of install begin, lengthens a flipit URL and
 * publishes the result on AnalyticsTracker.flipitRedirect. It also submits an install_attribution
 * usage event and stores campaign and source values in global preferences.
 */
package flipboard.service

import android.content.Context
import android.util.Log

import androidx.core.content.edit

import analytics.AnalyticsTracker

import com.android.installreferrer.api.InstallReferrerClient

import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import events.EditionChangedEvent

import app.ui.Logger

import util.ActivityEvents
import util.subscribeIo

import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * This class is responsible for fetching the install referrer.
 */
object InstallReferrerManager {
    /**
     * Internal so that ReferrerStateListener logs under the same logger.
     */
    internal val logger = Logger.create("install_referrer")
    /**
     * Set while waiting for the first Ready event, and null once the client has been started.
     */
    private var referrerSubscription: Disposable? = null
    /**
     * One hour, that is 3,600,000 ms.
     */
    private val ATTRIBUTION_WINDOW_MILLIS = TimeUnit.HOURS.toMillis(1)

    /**
     * The connection is asynchronous. ReferrerStateListener reads the referrer and ends the
     * connection.
     */
    private fun startReferrerClient(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(ReferrerStateListener(referrerClient))
    }

    /**
     * The query string is appended to a fixed Play Store details URL so that HttpUrl can parse its
     * parameters, and if parsing fails nothing below runs. firstOpenTimestamp is in milliseconds.
     */
    internal fun processReferrer(queryString: String, firstOpenTimestamp: Long) {
        if (logger.isEnabled) {
            // Uses the bare tag for the main logger, and "tag: name" for any other logger.
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "query string: $queryString")
        }

        "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()?.let { referralParams ->
            val nowMillis = System.currentTimeMillis()
            // For example, an install begin of 1,000 ms gives an end time of 3,601,000 ms. A later
            // read skips lengthening but still records the event and preferences.
            val attributionEndTime = firstOpenTimestamp + ATTRIBUTION_WINDOW_MILLIS
            val isWithinLimit = nowMillis <= attributionEndTime
            val flipitURL: String? = referralParams.queryParameter("flipit")
            // A missing or blank flipit parameter skips lengthening.
            if (isWithinLimit && flipitURL != null && !flipitURL.isBlank()) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "flip.it URL: $flipitURL")
                }
                // Runs on the io scheduler. Success is handled by onLengthenedUrl and failure by
                // onLengthenError.
                FlipboardManager.instance.api.lengthenUrl(flipitURL)
                        .subscribeIo()
                        .doOnNext { onLengthenedUrl(it) }
                        .doOnError { onLengthenError(it) }
                        .subscribe(EditionChangedEvent())
            }

            // Each absent parameter is null and is passed to the event as null.
            val campaign: String? = referralParams.queryParameter("utm_campaign")
            val source: String? = referralParams.queryParameter("utm_source")
            val medium: String? = referralParams.queryParameter("utm_medium")
            // Any exception from building or submitting the event is dropped, so the preference
            // writes below still happen.
            try {
                val usageEvent = UsageEvent
                        .create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                usageEvent.set(UsageEvent.CommonEventData.target_id, campaign)
                usageEvent.set(UsageEvent.CommonEventData.type, referralParams.queryParameter("utm_content"))
                usageEvent.set(UsageEvent.CommonEventData.item_type, referralParams.queryParameter("utm_term"))
                usageEvent.set(UsageEvent.CommonEventData.source, source)
                usageEvent.set(UsageEvent.CommonEventData.method, medium)
                usageEvent.set(UsageEvent.CommonEventData.url, flipitURL)
                usageEvent.submit()
            } catch (e: Exception) {
            }

            when {
                (medium == "seneca" && source != null && !source.isBlank()) -> {
                    // This runs only when the medium is seneca and the source is not blank. The
                    // source is then stored under installed_version.
                    FlipboardManager.instance.onSenecaInstall()
                    AppPreferences.global().edit {
                        putString("installed_version", source)
                    }
                }
            }

            // from_briefing is only ever set to true here and never cleared. campaign is written
            // on every parse.
            AppPreferences.global().edit {
                if (source == "briefing") {
                    putBoolean("from_briefing", true)
                }
                putString("campaign", campaign)
            }
        }
    }

    /**
     * Saves the response text and then emits it followed by completion, so subscribers receive
     * exactly one value.
     */
    private fun onLengthenedUrl(response: LengthenURLResponse) {
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "lengthen URL response: $response")
        }
        val sp = AppPreferences.global()
        val editor = sp.edit()
        editor.putString("key_playstore_flipit_redirect", response.toString())
        editor.apply()
        AnalyticsTracker.flipitRedirect.onNext(response)
        AnalyticsTracker.flipitRedirect.onComplete()
    }

    /**
     * Terminates flipitRedirect with the error, so no value will follow.
     */
    private fun onLengthenError(e: Throwable) {
        AnalyticsTracker.flipitRedirect.onError(e)
    }

    private fun isReferrerReadyEvent(event: ActivityEvents.Event): Boolean = event is ActivityEvents.Event.Ready


    /**
     * Disposes right after starting the client, so only the first Ready event starts a connection.
     */
    private fun onReferrerReady(context: Context, event: ActivityEvents.Event) {
        startReferrerClient(context)
        referrerSubscription?.dispose()
        referrerSubscription = null
    }

    /**
     * The flag is set by ReferrerStateListener after a successful connection. Until then, each
     * call subscribes again.
     */
    fun fetchInstallReferrer(context: Context) {
        val alreadyRead = AppPreferences.noBackupPrefs().getBoolean("pref_install_referrer_is_read", false)
        if (alreadyRead) {
            return
        }
        referrerSubscription = ActivityEvents.events()
                .filter(::isReferrerReadyEvent)
                .doOnNext {
                    onReferrerReady(context, it)
                }
                .subscribeWith(EditionChangedEvent())
    }
}
