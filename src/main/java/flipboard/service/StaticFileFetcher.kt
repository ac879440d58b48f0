/*
 * Fetches the server's static files and keeps a local copy of each in the app's files directory,
 * with its ETag and Last-Modified values stored in shared preferences. Each call to asObservable
 * does one fetch on the io scheduler. A fresh body replaces the copy. A failure status or network
 * error falls back to the copy when one exists.
 */
package flipboard.service

import app.ui.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/** The static files the server serves to the app. */
enum class StaticFile(val filename: String) {
    CONFIG("config.json"),
    SERVICES("services.json"),
    CONTENT_GUIDE("contentGuide.json"),
    DYNAMIC_STRINGS("dynamicStrings.json"),
}

/**
 * Fetches static files from the server, keeping a copy of each with its ETag so that an unchanged
 * file (HTTP 304) or a failed fetch is answered from the copy.
 */
object StaticFileFetcher {
    @JvmField
    val log: Logger = Logger.create("static-files")

    class Loader(private val file: StaticFile) {
        private val copy: File
            get() = File(FlipboardManager.instance.context.filesDir, "static/${file.filename}")

        /** Emits the file's bytes as a [FileBytesRequest]. */
        fun asObservable(): Observable<RefetchPolicy> = Observable.fromCallable<RefetchPolicy> {
            val prefs = globalNoBackupSharedPrefs
            val etagKey = "static_etag_${file.filename}"
            val modifiedKey = "static_last_modified_${file.filename}"
            // The stored validators are sent only when the copy exists, so a deleted copy forces a
            // full download rather than a 304 with nothing to read.
            val hasCopy = copy.exists()
            val response = try {
                FlipboardManager.instance.flapClient.client.getStaticFile(
                    file.filename,
                    if (hasCopy) prefs.getString(etagKey, null) else null,
                    if (hasCopy) prefs.getString(modifiedKey, null) else null,
                    ContentGuideStore.language2,
                    ContentGuideStore.locale,
                ).execute()
            } catch (e: java.io.IOException) {
                // With no copy, a network failure reaches subscribers as an error.
                if (!hasCopy) throw e
                return@fromCallable FileBytesRequest(copy.readBytes(), true)
            }
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val bytes = body.bytes()
                copy.parentFile?.mkdirs()
                copy.writeBytes(bytes)
                // The headers are saved after the file is written, and a missing header is stored
                // as null.
                prefs.edit()
                    .putString(etagKey, response.headers()["ETag"])
                    .putString(modifiedKey, response.headers()["Last-Modified"])
                    .apply()
                FileBytesRequest(bytes, true)
            } else if (hasCopy) {
                // A 304 yields the copy flagged false, while any other failure status, such as
                // 500, yields it flagged true.
                FileBytesRequest(copy.readBytes(), response.code() != 304)
            } else {
                throw java.io.IOException("${file.filename}: HTTP ${response.code()}")
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Builds a new, stateless Loader on each call, as in
     * StaticFileFetcher[StaticFile.CONFIG].asObservable().
     */
    @JvmStatic
    operator fun get(file: StaticFile) = Loader(file)
}
