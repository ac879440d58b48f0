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
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.ReplaySubject
import util.BitmapRequest
import util.BorderTransformation
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.ResponseBody
import java.io.IOException

/** Downloads images, as [ImageManager] requests them. */
typealias ImageDownloader = ImageManager

/**
 * Fluent image loading for views: collects the options of one request and loads it with Picasso.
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
            val imageView = mediaView.getOrCreateImageView()
            val loaded = ReplaySubject.create<ImageView>()
            into(imageView, object : Callback {
                override fun onSuccess() {
                    loaded.onNext(imageView)
                    loaded.onComplete()
                }

                override fun onError(e: Exception) = loaded.onError(e)
            })
            return loaded
        }

        @JvmOverloads
        fun into(imageView: ImageView, callback: Callback? = null) {
            clipToCircle(imageView)
            val creator = picasso(context).load((validImage?.imageUrl ?: image?.image ?: url)?.takeIf { it.isNotBlank() })
            if (placeholderRes != 0) creator.placeholder(placeholderRes)
            placeholderDrawable?.let { creator.placeholder(it) }
            when {
                centerCrop -> creator.fit().centerCrop()
                fit -> creator.fit().centerInside()
            }
            if (hasBorder) creator.transform(BorderTransformation(borderThicknessPx, borderColor))
            creator.into(imageView, callback)
        }

        fun intoImageView(imageView: ImageView) = into(imageView)

        /** Downloads the image with the app's http client and emits the body of the response, on the io scheduler. */
        fun responseBody(): Observable<ResponseBody> = Observable.fromCallable {
            val request = okhttp3.Request.Builder().url(validImage?.imageUrl ?: image?.image ?: url!!).build()
            val response = FlipboardManager.instance.networkManager.httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Image download failed (${response.code}): ${request.url}")
            }
            response.body!!
        }.subscribeOn(Schedulers.io())

        /** Downloads the image as a [width] x [height] bitmap, on the io scheduler. */
        fun bitmap(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable {
            picasso(context).load(validImage?.imageUrl ?: image?.image ?: url).resize(width, height).centerCrop().get()
        }.subscribeOn(Schedulers.io())

        private fun clipToCircle(view: View) {
            if (circle) {
                view.outlineProvider = CircleOutline
                view.clipToOutline = true
            }
        }
    }

    private var picasso: Picasso? = null

    @Synchronized
    private fun picasso(context: Context): Picasso =
        picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }

    private object CircleOutline : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }
}
