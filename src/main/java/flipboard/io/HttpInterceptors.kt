package flipboard.io

import flipboard.service.FlipboardManager
import okhttp3.Interceptor

/**
 * Interceptors that the app adds to every request.
 */
object HttpInterceptors {
    private const val UID_PLACEHOLDER = "{uid}"

    /**
     * Puts the current user's id where a Flap path has the {uid} placeholder, and adds it as the userid parameter.
     */
    @JvmStatic
    fun requestInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val segments = request.url.pathSegments
        val index = segments.indexOf(UID_PLACEHOLDER)
        if (index < 0) {
            chain.proceed(request)
        } else {
            val uid = FlipboardManager.instance.user.uid ?: "0"
            val url = request.url.newBuilder()
                .setPathSegment(index, uid)
                .setQueryParameter("userid", uid)
                .build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }
}
