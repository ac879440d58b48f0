package flipboard.toolbox.usage

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import util.Codec
import events.EditionChangedEvent

/**
 * Collects submitted events into batches and posts each batch as one deflated form body. Batches
 * that fail are appended to a cache file and re-sent when networkBecameAvailable is called.
 */
abstract class UsageManager protected constructor(
    context: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit = {},
    private val logToServer: (Throwable, String) -> Unit
) {
    // Holds events from failed uploads, one serialized event per line. It is appended to on
    // failure and deleted once read back.
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")

    // Total request and response body bytes of all uploads
    val bytesTransferred = AtomicLong()

    // Submitted events, uploaded in batches grouped by GROUPING_TIME milliseconds
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()

    /**
     * Offset (in minutes) from UTC to local time, including daylight saving time.
     */
    val utcOffsetMinutes: Int = Calendar.getInstance().let { calendar ->
        ((calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 60 / 1000)
    }

    init {
        // Each new manager replaces the previous one as the target of UsageEvent.submit.
        instance = this
        // A batch closes once no event has arrived for GROUPING_TIME ms, so events spaced under a
        // second apart keep extending it. The subscription is never disposed.
        @Suppress("CheckResult")
        eventBus
            .buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
            .map {
                // The original events stay paired with the compressed bytes so a failed upload can
                // cache them again.
                it.deflate()
            }
            .subscribe {
                it.upload()
            }
    }

    open fun getNetwork(): String? {
        return null
    }

    open fun getNetworkOperatorName(): String? {
        return null
    }

    open fun getUdid(): String? {
        return null
    }

    open val sessionId: String?
        get() = null

    /**
     * A short string to describe the version of the application.
     */
    abstract fun getVersion(): String

    abstract fun getProductType(): UsageEvent.ProductType

    /**
     * Returns true when the device is currently in `Dark Theme` mode.
     */
    open fun isInDarkTheme(): Boolean = false

    /**
     * The campaign that referred this app, if any.
     */
    open fun getReferringCampaign(): String? {
        return null
    }

    /**
     * The ID of the logged in user.
     */
    open fun getUserId(): Long = 0L

    /**
     * Returns text describing the running experiments the user is in.
     */
    open fun getRunningExperiments(): String? {
        return null
    }

    open fun getVariant(): String? {
        return null
    }

    open fun getAppMode(): String? {
        return null
    }

    /**
     * The current content guide edition.
     */
    open fun getContentGuideEdition(): String? {
        return null
    }

    open fun getFromBriefing(): Boolean? {
        return null
    }

    open fun getActivatedVersion(): String? {
        return null
    }

    fun networkBecameAvailable() {
        // Runs on the io scheduler because the cache file is read and deleted here.
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .map {
                // The file is deleted before the upload starts. If the upload fails, the events
                // are appended to a fresh file.
                getAndEmptyCache()
            }
            .map {
                it.deflate()
            }.doOnNext {
                it.upload()
            }.subscribe(EditionChangedEvent())
    }

    // Synchronized because OkHttp callbacks for concurrent uploads can append at the same time.
    // Append mode keeps events cached earlier.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            FileOutputStream(usageCacheFile, true).use { output ->
                for (usageEvent in usageEvents) {
                    serialize(usageEvent, output)
                    output.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // The events are lost at this point; only their category/action pairs are logged.
            logToServer(
                e,
                "Missed ${usageEvents.size} events: ${usageEvents.map { usageEvent -> "${usageEvent.getSimpleString()}" }}"
            )
        }
    }

    // Returns an empty list when no cache file exists. If readValues throws, the file is not
    // deleted.
    @Throws(FileNotFoundException::class)
    private fun getAndEmptyCache(): List<UsageEvent> =
        usageCacheFile
            .takeIf { it.exists() }
            ?.let {
                FileInputStream(it).use { input ->
                    readValues(input).toList().apply { usageCacheFile.delete() }
                }
            } ?: emptyList<UsageEvent>()

    /**
     * Maps the deflated byte-array in to a pair of <original-event-list, compressed byte array>
     */
    private fun List<UsageEvent>.deflate() = this@deflate to run {
        // The form field "data" holds the encoded batch, and the whole string is deflated to match
        // the Content-Encoding header.
        val dataSaveString = "data=" + Codec.encode(serialize(this@deflate))
        Codec.deflate(dataSaveString.toByteArray(Charsets.UTF_8))
    }

    private fun Pair<List<UsageEvent>, ByteArray>.upload() {
        var (usageEvents, deflated) = this@upload
        // An empty batch, such as an empty cache, sends no request.
        if (usageEvents.isNotEmpty()) {
            Request.Builder()
                .url(getUsageUrl())
                .header("Content-Encoding", "deflate")
                .post(deflated.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()))
                .build()
                .let { request ->
                    httpClient.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // Events are cached before being recycled, since caching serializes
                            // them.
                            addToCache(usageEvents)

                            UsageEvent.recycle(usageEvents)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // Non-2xx responses are cached too, and with no retry limit they are
                            // sent again on every networkBecameAvailable call.
                            if (!response.isSuccessful) {
                                addToCache(usageEvents)
                            } else {
                                onUsageEventsSent(usageEvents)
                            }
                            // contentLength is -1 when unknown and is clamped to 0. For example,
                            // 512 sent with an unknown response size adds 512.
                            val sent = Math.max(0L, response.request.body?.contentLength() ?: -1L)
                            val recv = Math.max(0L, response.body?.contentLength() ?: -1L)
                            bytesTransferred.addAndGet(sent + recv)
                            UsageEvent.recycle(usageEvents)
                            // Closing the body releases the connection.
                            response.body?.close()
                        }
                    })
                }
        }
    }

    private fun UsageEvent.getSimpleString(): String = "$event_category/$event_action"

    /**
     * Write usageEvent, in JSON, to stream.
     */
    abstract fun serialize(usageEvent: Any, stream: OutputStream)

    /**
     * Serializes [usageEvent] to a [String].
     */
    abstract fun serialize(usageEvent: Any): String

    /**
     * Read usage events from [inputStream].
     */
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    /**
     * Called when [usageEvents] have been successfully sent.
     */
    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    /**
     * The URL to submit usage events to
     */
    open fun getUsageUrl(): String = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    /**
     * Adds [usageEvent] to the event bus, from which events are uploaded in batches.
     */
    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        eventBus.onNext(usageEvent)
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    companion object {
        /**
         * The usage manager that [UsageEvent.submit] hands events to, set when one is created.
         */
        @JvmStatic
        var instance: UsageManager? = null
            private set

        private const val GROUPING_TIME = (1 * 1000).toLong()

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String =
            versionName + "-" + versionCode + if (isDebugBuild) "d" else if (isFlipsterBuild) "b" else ""
    }
}
