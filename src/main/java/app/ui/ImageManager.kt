package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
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
 * Fluent image loading for views: collects the options of one request and loads it with the app's [ImageLoader].
 */
object ImageManager {
    @JvmStatic
    fun create(context: Context): Request = Request(context)

    @JvmStatic
    fun with(context: Context): Request = Request(context)

    @JvmStatic
    fun from(context: Context): Request = Request(context)

    class Request internal constructor(private val context: Context) {
        private var image: Image? = null
        private var validImage: ValidImage? = null
        private var url: String? = null
        private var placeholderRes = 0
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

        /** Shows the image clipped to a circle. */
        fun circle(): Request = apply { circle = true }

        fun circleCrop(): Request = apply {
            circle = true
            centerCrop = true
        }

        fun fit(): Request = apply { fit = true }

        fun asBitmap(): BitmapRequest = BitmapRequest(context)

        fun withBorder(thicknessPx: Int, color: Int): Request = apply {
            hasBorder = true
            borderThicknessPx = thicknessPx
            borderColor = color
        }

        fun into(mediaView: FLMediaView) {
            clipToCircle(mediaView)
            request().intoMediaView(mediaView)
        }

        fun into(imageView: ImageView) {
            clipToCircle(imageView)
            request().intoImageView(imageView)
        }

        fun intoImageView(imageView: ImageView) = into(imageView)

        /** Downloads the image with the app's http client and emits the body of the response, on the io scheduler. */
        fun responseBody(): Observable<ResponseBody> = request().loadResponse()

        /** Downloads the image as a [width] x [height] bitmap. */
        fun bitmap(width: Int, height: Int): Observable<Bitmap> = request().centerCrop().loadBitmap(width, height)

        /** The request with these options, made by the app's image loader. */
        private fun request(): ImageLoader.MediaRequestBuilder {
            val builder = ImageLoader.create(context)
            if (placeholderRes != 0) builder.placeholderResource(placeholderRes)
            if (hasBorder) builder.border(borderThicknessPx, borderColor)
            val request = when {
                validImage != null -> builder.validImage(validImage)
                image != null -> builder.image(image)
                else -> builder.imageUrl(url?.takeIf { it.isNotBlank() })
            }
            return when {
                centerCrop -> request.centerCrop()
                fit -> request.fitCenter()
                else -> request
            }
        }

        private fun clipToCircle(view: View) {
            if (circle) {
                view.outlineProvider = CircleOutline
                view.clipToOutline = true
            }
        }
    }

    private object CircleOutline : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }
}
