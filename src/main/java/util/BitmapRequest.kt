package util

import android.content.Context
import android.graphics.Bitmap
import flipboard.gui.FLMediaView
import com.squareup.picasso.Picasso
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Loads an image as a [Bitmap] instead of into a view:
 * `app.ui.ImageManager.create(cx).asBitmap().load(uri).override(w, h).asObservable()`.
 */
class BitmapRequest internal constructor(private val context: Context) {
    private var url: String? = null
    private var width = 0
    private var height = 0
    private var placeholderRes = 0

    fun load(url: String?): BitmapRequest = apply { this.url = url }

    fun placeholder(drawableRes: Int): BitmapRequest = apply { placeholderRes = drawableRes }

    fun into(mediaView: FLMediaView) {
        val creator = picasso(context).load(url?.takeIf { it.isNotBlank() })
        if (placeholderRes != 0) creator.placeholder(placeholderRes)
        creator.into(mediaView.getOrCreateImageView())
    }

    /** Scales the image down to fit into [width] x [height]. */
    fun override(width: Int, height: Int): BitmapRequest = apply {
        this.width = width
        this.height = height
    }

    /** Decodes the image on the calling thread. */
    internal fun get(): Bitmap {
        val creator = picasso(context).load(url)
        if (width > 0 && height > 0) creator.resize(width, height).centerInside().onlyScaleDown()
        return creator.get()
    }

    private companion object {
        private var picasso: Picasso? = null

        @Synchronized
        fun picasso(context: Context): Picasso =
            picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
    }
}

/** Emits the loaded bitmap once, loading it on the io scheduler. */
fun BitmapRequest.asObservable(): Observable<Bitmap> = Observable.fromCallable { get() }.subscribeOn(Schedulers.io())
