/*
 * Builds an image request one option at a time and turns it into an ImageLoader request only when
 * a terminal call (into, responseBody or bitmap) runs. Request just stores the options in fields.
 * The private request() maps those fields onto ImageLoader.MediaRequestBuilder. Circle clipping is
 * not passed to the loader: it is set on the target view's outline instead.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.model.ValidImage
import io.reactivex.rxjava3.core.Observable
import util.BitmapRequest
import util.ImageLoader
import okhttp3.ResponseBody

/** Downloads images, as [ImageManager] requests them. */
typealias ImageDownloader = ImageManager

/**
 * Fluent image loading for views: collects the options of one request and hands it to [ImageLoader].
 */
object ImageManager {
    /**
     * create, with and from behave the same. Each returns a new Request, so options never carry
     * over from one load to the next.
     */
    @JvmStatic
    fun create(context: Context): Request = Request(context)

    @JvmStatic
    fun with(context: Context): Request = Request(context)

    @JvmStatic
    fun from(context: Context): Request = Request(context)

    /**
     * The setters only record options and return the same Request. Each terminal call builds a new
     * loader request from the current fields, so one Request can be loaded more than once.
     */
    class Request internal constructor(private val context: Context) {
        // Any of the three sources may be set. request() uses validImage first, then image, then
        // url.
        private var image: Image? = null
        private var validImage: ValidImage? = null
        private var url: String? = null
        // Zero means no placeholder resource. Both a resource and a drawable may be set, and both
        // are then passed on.
        private var placeholderRes = 0
        private var placeholderDrawable: android.graphics.drawable.Drawable? = null
        private var circle = false
        private var fit = false
        private var centerCrop = false
        private var hasBorder = false
        private var borderThicknessPx = 0
        private var borderColor = 0

        fun load(image: Image?): Request = apply { this.image = image }

        fun load(image: ValidImage?): Request = apply { this.validImage = image }

        fun load(url: String?): Request = apply { this.url = url }

        fun loadUrl(url: String?): Request = load(url)

        fun placeholder(drawableRes: Int): Request = apply { placeholderRes = drawableRes }

        fun placeholder(drawable: android.graphics.drawable.Drawable): Request = apply { placeholderDrawable = drawable }

        fun requestBuilder(): Request = this

        /** Shows the image clipped to a circle. */
        fun circle(): Request = apply { circle = true }

        // This sets centerCrop as well as circle, so it overrides fit().
        fun circleCrop(): Request = apply {
            circle = true
            centerCrop = true
        }

        fun fit(): Request = apply { fit = true }

        fun centerCrop(): Request = apply { centerCrop = true }

        fun asBitmap(): BitmapRequest = BitmapRequest(context)

        fun withBorder(thicknessPx: Int, color: Int): Request = apply {
            hasBorder = true
            borderThicknessPx = thicknessPx
            borderColor = color
        }

        /** Loads into [mediaView]; the observable gives its image view once the image is in it, or the error. */
        fun into(mediaView: FLMediaView): Observable<ImageView> {
            clipToCircle(mediaView.getOrCreateImageView())
            // replay().autoConnect(0) subscribes at once. The load therefore starts even if no one
            // subscribes, and a late subscriber still gets the image view or the error.
            return request().observeInto(mediaView).map { it as ImageView }.replay().autoConnect(0)
        }

        fun into(imageView: ImageView) {
            clipToCircle(imageView)
            request().intoImageView(imageView)
        }

        fun intoImageView(imageView: ImageView) = into(imageView)

        /** Downloads the image with [ImageLoader]'s http client and emits the body of the response, on the io scheduler. */
        fun responseBody(): Observable<ResponseBody> = request().loadResponse()

        /** Loads the image as a [width] x [height] bitmap. */
        fun bitmap(width: Int, height: Int): Observable<Bitmap> = request().centerCrop().loadBitmap(width, height)

        /** The same request, as [ImageLoader] takes it. */
        private fun request(): ImageLoader.MediaRequestBuilder {
            val loader = ImageLoader.create(context)
            // A blank url is turned into null before it reaches imageUrl, so it is never requested
            // as an address.
            val request = validImage?.let { loader.validImage(it) } ?: image?.let { loader.image(it) }
                ?: loader.imageUrl(url?.takeIf { it.isNotBlank() })
            if (placeholderRes != 0) request.placeholderResource(placeholderRes)
            placeholderDrawable?.let { request.placeholderDrawable(it) }
            // centerCrop wins when both flags are set. For example, fit().centerCrop() gives
            // centerCrop, fit() alone gives fitCenter, and with neither flag the loader keeps its
            // own scaling.
            if (centerCrop) request.centerCrop() else if (fit) request.fitCenter()
            if (hasBorder) request.border(borderThicknessPx, borderColor)
            return request
        }

        // This runs before the load starts, so the outline is already in place when the image
        // arrives.
        private fun clipToCircle(view: View) {
            if (circle) {
                view.outlineProvider = CircleOutline
                view.clipToOutline = true
            }
        }
    }

    private object CircleOutline : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The oval fills the view's current bounds. A 100×60 view becomes a 100×60 ellipse;
            // the clip is only a circle when the view is square.
            outline.setOval(0, 0, view.width, view.height)
        }
    }
}
