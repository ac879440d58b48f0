package util

import android.util.Pair
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import reactive.Optional
import java.io.File
import java.io.IOException

/** Downloads images with [ImageLoader]'s http client, whose disk cache keeps them. */
object ImageDownloader {
    /** Whether the disk cache holds [url], without going to the network. */
    @JvmStatic
    fun isCached(url: String, client: OkHttpClient): Boolean = try {
        client.newCall(Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build()).execute()
            .use { it.isSuccessful }
    } catch (e: IOException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

    @JvmStatic
    fun downloadBytesBlocking(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (response.isSuccessful && body != null) Pair(body.bytes(), body.contentType()) else null
        }
    } catch (e: IOException) {
        null
    }

    /** The image's bytes and its content type; empty when the server has no such image. */
    @JvmStatic
    fun downloadBytes(url: String, client: OkHttpClient): Observable<Optional<Pair<ByteArray, String>>> =
        Observable.fromCallable {
            val bytes = downloadBytesBlocking(url, client)
            Optional(bytes?.let { Pair(it.first, it.second?.toString() ?: "") })
        }.subscribeOn(Schedulers.io())

    /** Emits the response body of [url], on the io scheduler; a failed response is an error. */
    @JvmStatic
    fun download(url: String, client: OkHttpClient): Observable<ResponseBody> = Observable.fromCallable {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        val body = response.body
        if (!response.isSuccessful || body == null) {
            response.close()
            throw IOException("Image download failed (${response.code}): $url")
        }
        body
    }.subscribeOn(Schedulers.io())
}

/** The disk cache of downloaded images. */
object OkDiskCacheProvider : () -> okhttp3.Cache {
    override fun invoke() = okhttp3.Cache(File(flipboard.service.FlipboardManager.instance.appContext.cacheDir, "image_cache"), 50L * 1024 * 1024)
}

/** The app's http client with the image disk cache. */
object HttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = flipboard.service.FlipboardManager.instance.networkManager.httpClient.newBuilder()
        .cache(OkDiskCacheProvider())
        .build()
}
