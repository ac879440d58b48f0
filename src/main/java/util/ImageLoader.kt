/*
 * Loads remote images into Android views, bitmaps, raw bytes or HTTP bodies through Picasso on a
 * shared OkHttp client, and decodes animated GIFs into Movie drawables. Initializing the object
 * installs the Picasso singleton, and create hands out a fresh mutable builder. The builder
 * collects options, then a terminal call resolves a URL, preferring the image source over the raw
 * url. From there it takes one of three paths: an on-demand cache check, a GIF load, or a Picasso
 * load sized to the view. GIF loads share one in-flight Observable per URL in drawableCache and
 * keep decoded movies weakly in movieCache, both guarded by locking movieCache. Download progress
 * reaches the media view through a ProgressUpdater tagged onto the ImageView.
 */
package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.collection.ArrayMap
import app.R
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import common.AndroidUtil
import common.IoUtil
import okio.ForwardingSource
import okio.buffer
import flipboard.app.flipping.PageView
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import com.jakewharton.rxbinding4.view.ViewLayoutChangeEvent
import com.jakewharton.rxbinding4.view.layoutChangeEvents
import com.jakewharton.rxbinding4.view.layoutChanges
import app.ui.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import reactive.EmptyObserver
import reactive.ObserverAdapter
import reactive.Optional
import reactive.ViewLifecycle
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource

object ImageLoader {
    /**
     * Built lazily by OkDiskCacheProvider; in this object it is touched only by clearDiskCache, so
     * it is created on the first clear.
     */
    private val diskCache: okhttp3.Cache by lazy(OkDiskCacheProvider)

    /**
     * Decoded GIF movies keyed by original URL and held weakly so the collector may drop them.
     * loadGif treats a cleared reference as a miss. Every read and write happens inside
     * synchronized(movieCache), which also serves as the lock for drawableCache.
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)

    /**
     * In-flight shared download-and-decode streams keyed by GIF URL, so concurrent requests for
     * one URL download it once. loadGif inserts entries and removeCachedObservable deletes them;
     * both hold the movieCache lock.
     */
    val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()

    var logger = Logger.create("gif_loading")
        private set

    private const val DISK_CACHE_DIR_NAME = "image_manager_disk_cache"
    private const val CLEARED_CACHE_KEY = "has_cleared_old_glide_cache"

    /**
     * Created lazily; the init block reads it while building the Picasso downloader, so it exists
     * as soon as the object is first used. ImageDownloader calls reuse this same client and
     * therefore its cache.
     */
    val httpClient: okhttp3.OkHttpClient by lazy(HttpClientProvider)

    /**
     * Assigned in init and given to Picasso as its memory cache, so clearMemoryCache empties
     * Picasso's in-memory bitmaps.
     */
    private var memoryCache: LruCache

    init {
        val appContext = FlipboardManager.instance.appContext

        memoryCache = LruCache(appContext)

        // Picasso.setSingletonInstance throws if a singleton already exists, so this must run once
        // and before any Picasso.get(). Builders come from create, which touches this object,
        // which guarantees that order for every request made through them.
        Picasso.setSingletonInstance(Picasso.Builder(appContext)
                .memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(httpClient))
                .build())

        // Delete the old Glide disk cache directory once
        if(!FlipboardManager.instance.sharedPreferences.getBoolean(CLEARED_CACHE_KEY, false)) {
            // The delete runs one second later, off the startup path. The flag is written only
            // after the delete attempt, so if the process dies first the cleanup runs again on the
            // next launch.
            FlipboardManager.instance.postDelayed(1000) {
                val picassoCache = appContext.cacheDir
                if(picassoCache != null) {
                    IoUtil.delete(File(picassoCache, DISK_CACHE_DIR_NAME))
                }
                FlipboardManager.instance.sharedPreferences.edit().putBoolean(CLEARED_CACHE_KEY, true).apply()
            }
        }
    }

    /**
     * Holds strong references to the anonymous Targets made in startBitmapLoad. Picasso keeps
     * targets only weakly, so without this set a pending target could be collected before its
     * callback fires. Entries leave on success, failure or cancellation.
     */
    private val pendingTargets: MutableSet<Target> = LinkedHashSet()

    @JvmStatic
    fun clearDiskCache() {

        // evictAll may throw; both failure types are logged at debug level and swallowed, so
        // callers never see an error from clearing.
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            Logger.general.d(e, "And exception occurred when clearing image disk cache")
        } catch (e: InterruptedException) {
            Logger.general.d(e, "And exception occurred when clearing image disk cache")
        }

    }

    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    @JvmStatic
    fun create(application: Context): ImageRequestBuilder {
        // Each call returns a new builder with its own mutable state, so a builder should serve
        // one request and not be shared.
        return ImageRequestBuilderImpl(application)
    }

    /**
     * Options that can be set before any image source is chosen. image, validImage and imageUrl
     * switch to MediaRequestBuilder, which adds the calls that actually load.
     */
    interface ImageRequestBuilder {
        fun placeholderDrawable(drawable: Drawable): ImageRequestBuilder

        fun image(image: Image?): MediaRequestBuilder

        fun validImage(image: ValidImage?): MediaRequestBuilder

        fun useHighQuality(): ImageRequestBuilder

        fun imageUrl(itemImageUrl: String?): MediaRequestBuilder

        fun fitCenter(): ImageRequestBuilder

        fun defaultBorder(): ImageRequestBuilder

        fun border(borderThicknessPx: Int, @ColorInt borderColor: Int): ImageRequestBuilder

        fun placeholderResource(@DrawableRes drawableId: Int): ImageRequestBuilder

        fun disableGif(): ImageRequestBuilder

        fun disableFade(): ImageRequestBuilder
    }

    /**
     * Redeclares the shared options with the narrower return type, so chaining after a source
     * keeps access to the loading calls.
     */
    interface MediaRequestBuilder : ImageRequestBuilder {
        override fun placeholderDrawable(drawable: Drawable): MediaRequestBuilder

        fun skipNetworkCheck(): MediaRequestBuilder

        fun observeInto(mediaView: FLMediaView): Observable<View>

        /**
         * Resizes image to fit within the bounds if measured dimensions
         */
        override fun fitCenter(): MediaRequestBuilder

        override fun defaultBorder(): MediaRequestBuilder

        override fun border(borderThicknessPx: Int, @ColorInt borderColor: Int): MediaRequestBuilder

        override fun placeholderResource(@DrawableRes drawableId: Int): MediaRequestBuilder

        fun isCached(width: Int, height: Int): Boolean

        /**
         * Blocks the calling thread on the download and returns null when no URL resolves.
         */
        fun loadBytesBlocking(): Pair<ByteArray, okhttp3.MediaType>?

        fun isGif(): Boolean

        fun loadBitmap(width: Int, height: Int): Observable<Bitmap>

        fun maxSize(): Observable<Bitmap>

        /**
         * Returns null, not an error Observable, when no URL resolves, so callers must null-check
         * before subscribing.
         */
        fun loadBytes(): Observable<Optional<Pair<ByteArray, String>>>?

        fun loadResponse(): Observable<okhttp3.ResponseBody>

        fun intoImageView(imageView: ImageView)

        fun noCache(): MediaRequestBuilder

        fun centerCrop(): MediaRequestBuilder

        fun intoMediaView(mediaView: FLMediaView)
    }

    /**
     * Setters mutate fields and return this. Terminal calls read the fields at call time, so
     * options set after a load starts have no effect on it.
     */
    private class ImageRequestBuilderImpl(private val context: Context) : MediaRequestBuilder {

        private var url: String? = null
        /**
         * When set and able to give a URL, this takes precedence over url, which is only the
         * fallback.
         */
        private var imageSource: ImageSource? = null
        private var placeholder: Drawable? = null
        private var mediaView: FLMediaView? = null
        private var drawableRes: Int = 0
        private var highQuality: Boolean = false
        private var borderColor: Int = -1
        private var borderThickness: Int = 0
        private var hasBorder: Boolean = false
        /**
         * Null means the default: a focus-point crop if the source has a focus point, otherwise
         * centerCrop.
         */
        private var scaleType: ScaleType? = null
        private var fadeIn: Boolean = true
        private var skipNetwork: Boolean = false
        private var skipCache: Boolean = false
        private var skipGif: Boolean = false

        /**
         * Applies sizing to a Picasso request. A focus point is used only when no scale type was
         * chosen, and that path rejects non-positive sizes. Otherwise it resizes with
         * onlyScaleDown, so smaller images are never enlarged. For example, maxSize sets
         * FIT_CENTER and passes Integer.MAX_VALUE twice, so it takes the else branch, uses
         * centerInside, and the bitmap keeps its decoded size.
         */
        private fun resize(
                expectedWidth: Int,
                expectedHeight: Int,
                creator: RequestCreator) {
            val imageSource = this.imageSource
            val sourceSize = imageSource?.focusPoint()
            if (sourceSize != null && scaleType == null) {
                require(expectedWidth > 0 && expectedHeight > 0, { "Invalid width or height $expectedWidth x $expectedHeight" })
                creator.transform(FocusPointTransformation(expectedWidth, expectedHeight, sourceSize))
            } else {
                creator.resize(expectedWidth, expectedHeight).onlyScaleDown()
                // Any other scale type keeps the resize but adds no crop or inside mode.
                when (scaleType) {
                    ScaleType.CENTER_CROP, null -> creator.centerCrop()
                    ScaleType.FIT_CENTER -> creator.centerInside()
                    else -> {}
                }
            }
        }

        /**
         * Asks the source for a URL suited to width by height and falls back to the raw url when
         * the source is absent or returns null.
         */
        private fun resolveUrlForSize(width: Int, height: Int): String? {
            return imageSource?.urlForSize(width, height) ?: url
        }

        private fun resolveUrl(): String? {
            // Full-size URL, used for GIFs and the extension check in isGif; sizing does not apply
            // to animations.
            return imageSource?.originalUrl() ?: url
        }

        /**
         * Static Picasso load into the view that emits the view once and completes, or errors. The
         * screen-sized URL is resolved only to fail fast when nothing can load; the actual request
         * uses the view's size inside intoView. The emitter is stored in a view tag so that a
         * newer load can complete the older one.
         */
        private fun placeholderOnError(imageView: ImageView): Observable<View> {
            val url = resolveDefaultUrl()
            val exception = if (url == null) RuntimeException("No valid image to load") else null

            if (exception != null) {
                return Observable.error<View>(exception)
            }
            // Completing the earlier load's emitter ends its subscriber, so only the newest
            // request reports for this view.
            val oldSubscriber = imageView.getTag(R.id.image_load_subscriber) as io.reactivex.rxjava3.core.Emitter<*>?
            oldSubscriber?.onComplete()

            var subscriberHolder: ObservableEmitter<View>? = null
            // Starting with just(imageView) lets an already-measured view load at once, while
            // layoutChanges covers a view still at 0x0. take(1) guarantees a single load.
            val observable = Observable.just(imageView)
                    .mergeWith(imageView.layoutChanges().map<ImageView> { imageView }) // if invalid size, wait
                    .filter { view -> view.width > 0 && view.height > 0 }
                    .take(1)
                    .flatMap<View> { targetView ->
                        Observable.create<View> { n ->
                            subscriberHolder = n
                            imageView.setTag(R.id.image_load_subscriber, n)
                            intoView(targetView, n)
                        }
                    }
                    .doFinally {
                        // The tag is cleared only if it still holds this emitter, so a newer
                        // load's emitter is never erased when an older one finishes.
                        if (subscriberHolder === imageView.getTag(R.id.image_load_subscriber)) {
                            imageView.setTag(R.id.image_load_subscriber, null) // clear it if we were the one who set it
                        }
                    }

            return observable.bindTo(imageView)
        }

        /**
         * Re-runs intoView once layout has given the view a size. No emitter is passed, so nothing
         * observes completion.
         */
        private fun retryIntoView(imageView: ImageView, event: ViewLayoutChangeEvent) {
            intoView(imageView)
        }

        private fun hasSize(imageView: ImageView, event: ViewLayoutChangeEvent): Boolean {
            return imageView.width > 0 && imageView.height > 0
        }

        /**
         * Any GIF load error falls back to the static Picasso path for the same view.
         */
        private fun onLoadError(imageView: ImageView, e: Throwable): ObservableSource<View> {
            return placeholderOnError(imageView)
        }

        /**
         * Builds a Picasso request sized to the view's current width and height, picking the URL
         * for that size. Priority is based on the media view's visibility. Placeholder precedence:
         * the explicit drawable, then a resource id above zero, then the first placeholder color
         * of the source. With an emitter, the Picasso callback reports success or failure; without
         * one, the load is fire-and-forget.
         */
        private fun intoView(view: ImageView, n: ObservableEmitter<View>? = null) {

            val imageSource = this.imageSource

            val creator = Picasso.get()
                    .load(resolveUrlForSize(view.width, view.height))
                    .priority(priority)
            val resizeWidth = view.width
            val resizeHeight = view.height
            // With a focus point and no scale type, a 0x0 view makes resize throw, so every caller
            // here waits for a positive size first.
            resize(resizeWidth, resizeHeight, creator)
            if (placeholder != null) {
                // Placeholder takes priority
                creator.placeholder(placeholder!!)
            } else if (drawableRes > 0) {
                creator.placeholder(drawableRes)
            } else if (imageSource != null) {
                val placeholderColors = imageSource.placeholderColors()
                if (placeholderColors.isNotEmpty()) {
                    creator.placeholder(ColorDrawable(placeholderColors[0]))
                }
            }

            if (!fadeIn) {
                creator.noFade()
            }
            if (hasBorder) {
                creator.transform(BorderTransformation(borderThickness,
                        borderColor))
            }
            // RGB_565 uses half the memory of ARGB_8888 but has no alpha, so high quality is
            // needed for transparent images.
            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (n != null) {
                creator.into(view, object : Callback {
                    override fun onSuccess() {
                        n.onNext(view)
                        n.onComplete()
                    }

                    override fun onError(e: Exception) {
                        n.onError(e)
                    }
                })
            } else {
                creator.into(view)
            }
        }

        /**
         * Shows a placeholder directly, with the same precedence as intoView. If none applies it
         * sets null, which clears any image left on a reused view.
         */
        private fun applyPlaceholder(view: ImageView) {
            val imageSource = this.imageSource

            if (placeholder != null) {
                // Placeholder takes priority
                view.setImageDrawable(placeholder)
            } else if (drawableRes > 0) {
                view.setImageResource(drawableRes)
            } else if (imageSource != null && imageSource.placeholderColors().isNotEmpty()) {
                view.setImageDrawable(ColorDrawable(imageSource.placeholderColors()[0]))
            } else {
                view.setImageDrawable(null)
            }
        }

        /**
         * Resolves the URL for the full screen size; the non-view loads and the error checks use
         * this.
         */
        private fun resolveDefaultUrl(): String? {
            return imageSource?.urlForSize(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()) ?: url
        }

        /**
         * Builds a Picasso request for the given size and feeds the resulting bitmap into the
         * emitter as one item followed by completion, or an error.
         */
        private fun startBitmapLoad(
                url: String,
                expectedWidth: Int,
                expectedHeight: Int,
                emitter: ObservableEmitter<Bitmap>) {

            val creator = Picasso.get()
                    .load(url)
                    .priority(priority)

            resize(expectedWidth, expectedHeight, creator)

            if (hasBorder) {
                creator.transform(BorderTransformation(borderThickness,
                        borderColor))
            }

            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            val t = object : Target {

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    emitter.onError(e)
                    pendingTargets.remove(this)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    emitter.onNext(bitmap)
                    emitter.onComplete()
                    pendingTargets.remove(this)
                }
            }
            // Disposing the subscriber cancels the Picasso request on the UI thread and releases
            // the target.
            emitter.setCancellable {
                cancelBitmapRequest(t)
            }
            // Registered before into is posted, so the strong reference exists before Picasso can
            // start the request.
            pendingTargets.add(t)
            // Picasso's into must be called on the main thread, so the request is posted there.
            FlipboardManager.instance.runOnUiThread {
                creator.into(t)
            }
        }

        private fun cancelBitmapRequest(t: Target) {
            FlipboardManager.instance.runOnUiThread {
                Picasso.get().cancelRequest(t)
                pendingTargets.remove(t)
            }
        }

        private fun isCachedUrl(url: String): Boolean {
            return ImageDownloader.isCached(url, httpClient)
        }

        /**
         * Used in on-demand mode. A cached image loads normally. An uncached one shows only the
         * placeholder and registers this builder with the media view for a later user-triggered
         * load, emitting the view at once.
         */
        private fun onCacheCheck(imageView: ImageView, mediaView: FLMediaView, foundInCache: Boolean): ObservableSource<View> {
            if (foundInCache) {
                return skipCacheLookup(imageView)

            } else {
                applyPlaceholder(imageView)
                mediaView.setOnDemandImageUrl(this)
                return Observable.just<View>(imageView)
            }
        }

        /**
         * The cache lookup runs on the IO scheduler because it reads the disk cache. The result
         * returns to the main thread because onCacheCheck touches views.
         */
        private fun loadUrlAsync(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(url)
                    .subscribeOn(Schedulers.io())
                    .map { isCachedUrl(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { onCacheCheck(imageView, mediaView, it) }
        }

        override fun useHighQuality(): ImageRequestBuilderImpl {
            highQuality = true
            return this
        }

        override fun skipNetworkCheck(): ImageRequestBuilderImpl {
            skipNetwork = true
            return this
        }

        override fun noCache(): ImageRequestBuilderImpl {
            skipCache = true
            return this
        }

        override fun centerCrop(): ImageRequestBuilderImpl {
            scaleType = ScaleType.CENTER_CROP
            return this
        }

        /**
         * Sets hasBorder, so a BorderTransformation is still applied, with thickness 0 and color
         * -1.
         */
        override fun defaultBorder(): ImageRequestBuilderImpl {
            return border(0, -1)
        }

        override fun border(borderThicknessPx: Int, @ColorInt borderColor: Int): ImageRequestBuilderImpl {
            hasBorder = true
            this.borderThickness = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        override fun fitCenter(): ImageRequestBuilderImpl {
            scaleType = ScaleType.FIT_CENTER
            return this
        }

        /**
         * An explicit drawable outranks placeholderResource regardless of call order, because
         * every placeholder path checks it first.
         */
        override fun placeholderDrawable(drawable: Drawable): ImageRequestBuilderImpl {
            placeholder = drawable
            return this
        }

        override fun placeholderResource(@DrawableRes drawableId: Int): ImageRequestBuilderImpl {
            this.drawableRes = drawableId
            return this
        }

        override fun disableGif(): ImageRequestBuilderImpl {
            skipGif = true
            return this
        }

        override fun disableFade(): ImageRequestBuilderImpl {
            fadeIn = false
            return this
        }

        /**
         * image and validImage overwrite each other, and passing null clears the source so the raw
         * url is used instead.
         */
        override fun image(image: Image?): MediaRequestBuilder {
            this.imageSource = if (image != null) ModelImageSource(image) else null
            return this
        }

        override fun validImage(image: ValidImage?): MediaRequestBuilder {
            this.imageSource = if (image != null) ValidImageSource(image) else null
            return this
        }

        override fun imageUrl(itemImageUrl: String?): MediaRequestBuilder {
            this.url = itemImageUrl
            return this
        }

        /**
         * Remembers the media view for priority, progress and on-demand handling, then runs the
         * same decision as loadInto.
         */
        override fun observeInto(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            return loadInto(imageView)
        }

        /**
         * Non-positive sizes throw synchronously instead of producing an error Observable. A
         * missing URL is reported and returned as an error. The load begins on the main thread
         * through subscribeOn.
         */
        override fun loadBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                if (Logger.main.isEnabled) {
                    Log.e(Logger.tag, "Width and height are ${width}x$height")
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }

            val url = resolveDefaultUrl()

            if (url == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                recordException(exception, null)
                return Observable.error<Bitmap>(exception)
            }
            return Observable.create<Bitmap> { n -> startBitmapLoad(url, width, height, n) }
                    .subscribeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Switches this builder to FIT_CENTER permanently before loading, which also affects any
         * later call on it.
         */
        override fun maxSize(): Observable<Bitmap> {
            return fitCenter().loadBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        /**
         * Checks the OkHttp cache for the URL chosen for width by height; false when no URL
         * resolves.
         */
        override fun isCached(width: Int, height: Int): Boolean {
            val url = resolveUrlForSize(width, height)

            return if (url == null) {
                false
            } else ImageDownloader.isCached(url, httpClient)
        }

        override fun loadBytesBlocking(): Pair<ByteArray, okhttp3.MediaType>? {
            val url = resolveDefaultUrl()

            return if (url != null) ImageDownloader.downloadBytesBlocking(url, httpClient) else null
        }

        override fun loadBytes(): Observable<Optional<Pair<ByteArray, String>>>? {
            val url = resolveDefaultUrl()
            if (url == null) {
                val exception = RuntimeException("No valid image to load")
                return null
            }

            return ImageDownloader.downloadBytes(url, httpClient)
        }

        override fun loadResponse(): Observable<okhttp3.ResponseBody> {
            val url = resolveDefaultUrl()
            return if (url != null) {
                ImageDownloader.download(url, httpClient)
            } else Observable.error<okhttp3.ResponseBody>(NullPointerException("url is null"))
        }

        /**
         * True only when there is no source or the source says it is not still, and the full-size
         * URL ends in gif. For example, a .gif URL whose source reports isStill true returns false
         * and loads as a static image.
         */
        override fun isGif(): Boolean {
            // Method to define if resolved image is gif

            val imageSource = this.imageSource
            val noGifResolved = imageSource == null || !imageSource.isStill()
            val extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(resolveUrl())
            val isGif = extension == "gif"

            val result = noGifResolved && isGif
            return result
        }

        /**
         * Fire-and-forget counterpart of loadInto. It stores the source's original size on the
         * media view and then picks one path: an on-demand cache check, a GIF load with static
         * fallback, or a plain Picasso load. Subscriptions are not returned, and errors go only to
         * ErrorLogger.
         */
        override fun intoImageView(imageView: ImageView) {

            val imageSource = this.imageSource
            if (imageSource != null) {
                val mediaView = this.mediaView
                mediaView?.setOriginalSize(imageSource.originalWidth(), imageSource.originalHeight())
            }
            val url = resolveDefaultUrl()

            val mediaView = this@ImageRequestBuilderImpl.mediaView
            if (url != null && mediaView != null && !skipNetwork && (FlipboardManager.instance.networkManager.isImageLoadingOnDemand())) {
                loadUrlAsync(url, imageView, mediaView).subscribe(ErrorLogger())

            } else if (!skipGif && mediaView != null && isGif()) {
                // A GIF failure resumes into the static load, so a bad animation still shows a
                // still frame.
                loadGif(imageView)
                        .bindTo(imageView)
                        .onErrorResumeNext { e -> onLoadError(imageView, e) }
                        .subscribe(ErrorLogger())

            } else {
                // regular loading
                // load into view once it has a size
                if (imageView.width > 0 && imageView.height > 0) {
                    intoView(imageView)
                } else {
                    // Waits for the first layout pass that gives a non-zero size, loads once, and
                    // drops the wait if the view detaches first.
                    imageView.layoutChangeEvents()
                        .filter { hasSize(imageView, it) }
                        .take(1)
                        .doOnNext { retryIntoView(imageView, it) }
                        .compose(ViewLifecycle.untilDetached(imageView))
                        .subscribe(EmptyObserver())
                }
            }
        }

        /**
         * Stores the media view before loading so the GIF, on-demand and priority logic can see
         * it.
         */
        override fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            intoImageView(mediaView.getOrCreateImageView())
        }

        /**
         * Shows the explicit or resource placeholder at once (placeholder colors are not used
         * here) and resets progress to 0. A live cached Movie is wrapped in a new MovieDrawable.
         * Otherwise it joins or creates the shared download for the URL. The ProgressUpdater
         * captured by a new download belongs to the request that created it, so later joiners get
         * no progress updates from it.
         */
        @Throws(IOException::class)
        private fun loadGif(imageView: ImageView): Observable<View> {
            // show the placeholder right away
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (drawableRes > 0) {
                imageView.setImageResource(drawableRes)
            }

            mediaView?.setDownloadProgress(0f)
            val updater = mediaView?.let { ProgressUpdater(it, imageView) }

            val gifUrl = resolveUrl();

            if(gifUrl == null) {
                return Observable.error<View>(
                    NullPointerException("gifUrl is null")
                )
            }

            var movieDrawable: MovieDrawable? = null
            // Read under the lock because decodeMovie writes this map from the computation
            // scheduler.
            synchronized(movieCache) {
                val movieCacheEntry = movieCache.get(gifUrl)
                val movie = movieCacheEntry?.get()
                if (movie != null) {
                    movieDrawable = MovieDrawable(movie)
                }
            }

            // A new drawable is made per request even on a cache hit, so each view animates
            // independently from the same Movie.
            val drawableObservable: Observable<out Drawable> = if (movieDrawable != null) {
                logger.d("Already had drawable for url: $gifUrl")

                Observable.just<MovieDrawable>(movieDrawable!!)

            } else {
                // Lookup and insert share one locked block, so two concurrent callers cannot both
                // start a download for the same URL.
                synchronized(movieCache) {
                    // If an observable isn't cached, create one that loads the movie
                    var obs = drawableCache[gifUrl]

                    if (obs == null) {
                        // share() multicasts one download to all subscribers. doFinally runs when
                        // the stream terminates or the last subscriber disposes, removing the
                        // entry so the next request hits movieCache or starts fresh.
                        obs = ImageDownloader.download(gifUrl, httpClient)
                                .observeOn(Schedulers.computation())
                                .map<MovieDrawable> { decodeMovie(updater, gifUrl, it) }
                                .doFinally { removeCachedObservable(gifUrl) }
                                .observeOn(AndroidSchedulers.mainThread())
                                .share()
                    }
                    logger.d("Caching observable for url: $gifUrl, ${drawableCache.size} cached")

                    drawableCache.put(gifUrl, obs)
                    obs
                }
            }

            return drawableObservable
                    .doOnNext(io.reactivex.rxjava3.functions.Consumer<Drawable> { onGifResult(imageView, gifUrl, it) })
                    .map<View> { imageView }
        }

        /**
         * Sets the drawable, then, for animatable drawables, marks the enclosing PageView dirty
         * and sets progress to 1. Animation starts only when the media view is visible to the user
         * (or there is none) and the view is on screen.
         */
        private fun onGifResult(imageView: ImageView, gifUrl: String, drawable: Drawable) {
            logger.d("Got result for url: $gifUrl")
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                val mediaView = mediaView
                var visible = true
                if (mediaView != null) {
                    visible = mediaView.isVisibleToUser()
                    val parent = AndroidUtil.findParent(mediaView, PageView::class.java)
                    parent?.markDirty()
                    mediaView.setDownloadProgress(1f)
                }
                if (visible && AndroidUtil.isOnScreen(imageView)) {
                    (drawable as Animatable).start()
                }
            }
        }

        private fun removeCachedObservable(gifUrl: String) {
            synchronized(movieCache) {
                drawableCache.remove(gifUrl)
                logger.d("Unsubscribed, removing observable, for url: $gifUrl, ${drawableCache.size} left")
            }
        }

        /**
         * Wraps the body so every read updates progress as bytes read over content length, for
         * example 250000 of 1000000 gives 0.25. A null movie or non-positive duration throws,
         * which reaches subscribers as an error. A valid movie is stored weakly before being
         * wrapped.
         */
        @Throws(IOException::class)
        private fun decodeMovie(updater: ProgressUpdater?,
                                gifUrl: String,
                                body: okhttp3.ResponseBody): MovieDrawable {
            val source = body.source()
            val input = object : ForwardingSource(source) {
                private var bytesRead: Long = 0

                @Throws(IOException::class)
                override fun read(sink: okio.Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // A read of -1 marks end of stream and adds nothing to the count.
                    bytesRead += if (read != -1L) read else 0
                    updater?.setProgress(bytesRead.toFloat() / body.contentLength())
                    return read
                }
            }
            val buffSource = input.buffer().inputStream()
            val gif = Movie.decodeStream(buffSource)

            // The body is closed before the validity check, so it is released on both the success
            // and the invalid-movie outcomes.
            IoUtil.closeQuietly(body)

            if (gif == null || gif.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            } else {
                synchronized(movieCache) {
                    logger.d("Saving Movie to weak cache for url: $gifUrl")
                    movieCache.put(gifUrl, WeakReference(gif))
                }
                return MovieDrawable(gif)
            }
        }

        /**
         * A null or blank URL shows the placeholder and emits the view at once. In on-demand mode
         * with a media view, it checks the cache first. Otherwise it goes straight to
         * skipCacheLookup.
         */
        private fun loadInto(imageView: ImageView): Observable<View> {
            val imageSource = this.imageSource
            val mediaView = this.mediaView
            if (imageSource != null && mediaView != null) {
                mediaView.setOriginalSize(imageSource.originalWidth(), imageSource.originalHeight())
            }
            val url = resolveDefaultUrl()

            return if (url != null && !url.isBlank()) {
                // Load in in background to see if it's cached
                return if (mediaView != null && !skipNetwork && FlipboardManager.instance.networkManager.isImageLoadingOnDemand()) {
                    loadUrlAsync(url, imageView, mediaView)
                } else {
                    skipCacheLookup(imageView)
                }
            } else {
                // load in placeholder straight away
                applyPlaceholder(imageView)
                Observable.just<View>(imageView) // just pass along the imageView
            }
        }


        /**
         * Tries a GIF when allowed and detected, with any failure falling back to the static load;
         * everything else loads statically.
         */
        private fun skipCacheLookup(imageView: ImageView): Observable<View> {
            return if (!skipGif && mediaView != null && isGif()) {
                // try load gif at first, will fallback to loading in statically
                loadGif(imageView)
                        .bindTo(imageView)
                        .onErrorResumeNext { _ -> placeholderOnError(imageView) }

            } else {
                placeholderOnError(imageView)
            }
        }

        /**
         * Read each time a request is built: HIGH while the media view is visible, LOW when it is
         * not, NORMAL when there is no media view.
         */
        private val priority: Picasso.Priority
            get() = if (mediaView == null) {
                Picasso.Priority.NORMAL
            } else if (mediaView!!.isVisibleToUser()) {
                Picasso.Priority.HIGH
            } else {
                Picasso.Priority.LOW
            }

    }

    /**
     * Tagging the image view makes this the current updater for it. If another updater later
     * replaces the tag (for example when the view is reused), the next setProgress finds it no
     * longer matches, drops its references and stops posting.
     */
    class ProgressUpdater(mediaView: FLMediaView?, imageViewWithTag: ImageView?) : Runnable {
        private var mediaView = mediaView
        private var progress = 0f
        private var imageView = imageViewWithTag

        init {
            if (imageViewWithTag != null) {
                imageViewWithTag.setTag(R.id.image_progress_updater, this)
            }
        }

        /**
         * Called on the decode thread. It stores the latest fraction and posts itself to the UI
         * thread, where run shows whatever value is current when it executes.
         */
        fun setProgress(progress: Float) {
            if (mediaView != null) {
                if (imageView?.getTag(R.id.image_progress_updater) == this) {
                    this.progress = progress
                    FlipboardManager.instance.postOnUiThread(this)
                } else {
                    mediaView = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }

    /**
     * Terminal observer for fire-and-forget loads that only prints the stack trace of an error.
     */
    class ErrorLogger : ObserverAdapter<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }
}
