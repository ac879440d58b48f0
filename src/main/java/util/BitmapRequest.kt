package util

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import flipboard.gui.FLMediaView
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

    fun load(image: flipboard.model.Image?): BitmapRequest = load(image?.image)

    fun placeholder(drawableRes: Int): BitmapRequest = apply { placeholderRes = drawableRes }

    fun into(mediaView: FLMediaView) = into(mediaView.getOrCreateImageView())

    fun into(imageView: ImageView) {
        val request = ImageLoader.create(context)
        if (placeholderRes != 0) request.placeholderResource(placeholderRes)
        request.imageUrl(url?.takeIf { it.isNotBlank() }).intoImageView(imageView)
    }

    /** Scales the image down to fit into [width] x [height]. */
    fun override(width: Int, height: Int): BitmapRequest = apply {
        this.width = width
        this.height = height
    }

    /** Waits on the calling thread (not the main one) for the image, which [ImageLoader] loads. */
    internal fun get(): Bitmap {
        val request = ImageLoader.create(context).imageUrl(url)
        return (if (width > 0 && height > 0) request.fitCenter().loadBitmap(width, height) else request.maxSize()).blockingFirst()
    }
}

/** Emits the loaded bitmap once, loading it on the io scheduler. */
fun BitmapRequest.asObservable(): Observable<Bitmap> = Observable.fromCallable { get() }.subscribeOn(Schedulers.io())
