package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

/** Posted on [NetworkClient.networkEvents] when the device gets a network connection. */
object NetworkAvailableEvent

/**
 * The app's HTTP client: one [OkHttpClient] with the app's interceptors, and the state of the device's network.
 */
class NetworkClient(
    private val prefs: SharedPreferences,
    private val log: (String) -> Unit,
    private val interceptors: List<Interceptor>,
    private val networkInterceptors: List<Interceptor>,
    private val context: Context,
    private val pingIntervalSeconds: Int,
) {
    val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        interceptors.forEach { builder.addInterceptor(it) }
        networkInterceptors.forEach { builder.addNetworkInterceptor(it) }
        builder.addInterceptor { chain ->
            val request = chain.request()
            log("${request.method} ${request.url}")
            val response = chain.proceed(request)
            log("${response.code} ${request.url}")
            response
        }
        if (pingIntervalSeconds > 0) {
            builder.pingInterval(pingIntervalSeconds.toLong(), TimeUnit.SECONDS)
        }
        builder.build()
    }

    /** The id of the test job the requests belong to, sent as the jobid parameter of the Flap urls. */
    val jobId: String?
        get() = prefs.getString("pref_key_job_id", null)

    /** The access token that the ad server's requests carry, kept in the global preferences. */
    val accessToken: String?
        get() = prefs.getString("access_token", null)

    private val connectivity: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    val isConnected: Boolean
        get() = connectivity?.activeNetworkInfo?.isConnected == true

    val connectionType: String
        get() {
            val info = connectivity?.activeNetworkInfo
            return when {
                info == null || !info.isConnected -> "none"
                info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
                info.type == ConnectivityManager.TYPE_MOBILE -> "mobile"
                else -> info.typeName.lowercase()
            }
        }

    val networkType: String get() = connectionType

    fun isWifi(): Boolean = connectionType == "wifi"

    fun isAvailable(): Boolean = connectivity?.activeNetworkInfo?.isAvailable == true

    fun isMetered(): Boolean = connectivity?.isActiveNetworkMetered == true

    /** Images load when tapped (not as they come on screen) on a metered network when the reader saves data. */
    fun isImageLoadingOnDemand(): Boolean = isMetered() && prefs.getBoolean("pref_key_reduce_data_usage", false)

    /** Whether the user paused the app's downloads (the "pause network" setting). */
    fun isPaused(): Boolean = prefs.getBoolean("pref_key_network_paused", false)

    /** The "reduce data use" setting. */
    fun reduceDataUseSetting(): Boolean = prefs.getBoolean("pref_key_reduce_data_usage", false)

    /** Events about the device's network: a [NetworkAvailableEvent] each time a network comes up. */
    val networkEvents: Observable<Any> by lazy {
        val subject = PublishSubject.create<Any>().toSerialized()
        connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = subject.onNext(NetworkAvailableEvent)
        })
        subject.hide()
    }

    fun newRequestBuilder(): Request.Builder = Request.Builder()

    fun readBody(response: Response): String? = response.body?.string()
}
