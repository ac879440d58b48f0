/*
 * Builds a NetworkClient on each invoke from the global preferences, a debug logger tagged
 * network, the app context and the configured ping interval. The first interceptor list holds two
 * interceptors in order. One reports Flipboard API URLs to the manager's network tracker and then
 * proceeds with the request unchanged; the other is the shared request interceptor. The injected
 * log interceptor is passed alone in the second list.
 */
package flipboard.service

import android.util.Log
import app.ui.Logger
import flipboard.io.HttpInterceptors
import flipboard.io.NetworkClient
import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import okhttp3.Request

internal class NetworkClientProvider(
    private val logInterceptor: Interceptor,
    private val manager: FlipboardManager,
) : Function0<NetworkClient> {
    override fun invoke(): NetworkClient {
        // A new network logger is created on each invoke, and its enabled check runs for each
        // message.
        val log = Logger.create("network")
        return NetworkClient(
            AppPreferences.getGlobalPrefs(),
            { message: String ->
                if (log.isEnabled()) {
                    Log.d(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: ${log.name}", message)
                }
            },
            listOf(
                Interceptor { chain ->
                    val request: Request = chain.request()
                    val url: String = request.url.toString()
                    // Other URLs skip tracking but still proceed unchanged.
                    if (RequestLogEntry.isFlipboardApiRequest(url)) {
                        manager.networkTracker.trackNetworkUrl(url)
                    }
                    chain.proceed(request)
                },
                HttpInterceptors.requestInterceptor(),
            ),
            listOf(logInterceptor),
            manager.appContext,
            AppConfig.getSettings().pingIntervalSeconds,
        )
    }
}
