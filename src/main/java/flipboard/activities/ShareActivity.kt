/*
 * Turns an incoming share intent into a FeedItem and shows it in a MagazineShareSheet on a
 * transparent bottom sheet; the activity finishes without animation when the sheet is dismissed.
 * onCreate reads the extras and resolves an EXTRA_STREAM uri to a file path, copying the content
 * into the cache if no path is available. It then turns http(s) paths and plain-text files into
 * text and takes the first URL found in that text. With a URL or a scheme-less image path, it
 * calls shareItem, after a login if one is required; otherwise it shows an error and finishes.
 * shareItem builds the item, and showShareSheet wires the sheet listeners and defers presentSheet.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import app.ui.LoginUtil
import app.ui.Logger
import app.ui.SnackbarHelper
import app.usage.UsageTracker2
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.gui.MagazineShareSheet
import flipboard.model.FeedItem
import flipboard.service.Section
import app.resources.StringRes
import com.flipboard.bottomsheet.OnSheetDismissedListener
import okio.buffer
import okio.sink
import okio.source
import util.FUtil
import util.HttpUtil
import util.hideKeyboard
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException

/**
 * Activity to display a share bottom sheet.
 *
 * Can be launched by another app with an extra [Intent.EXTRA_TEXT]. In that case, we get the first URL found
 * in that string.
 */
class ShareActivity : BaseActivity() {
    companion object {
        /**
         * The log tag expression used below adds this logger's name unless it is the main logger.
         */
        private val LOG = Logger.create("share")
    }


    /**
     * Needs a non-null source URL on the item; without one, only the error message is shown.
     */
    private fun showShareSheet(section: Section?, item: FeedItem, from: String) {
        if (item.getSourceURL() != null) {
            val activity: ShareActivity = this
            // The sheet collapses to its peek state through its callback, and a click on it
            // dismisses the sheet.
            val openPeekedSheet = MagazineShareSheet(
                this,
                section,
                item,
                null,
                from,
                { collapseSheet(activity) },
                false
            )

            openPeekedSheet.setClickListener { hideSheet(activity) }

            // Hides the keyboard whenever the sheet leaves the expanded state, and removes itself
            // once the sheet is hidden so listeners do not pile up.
            bottomSheet.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state != BottomSheetLayout.State.EXPANDED) {
                        hideKeyboard(this@ShareActivity)
                    }
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        bottomSheet.removeOnSheetStateChangeListener(this)
                    }
                }
            })
            // Posting defers showing the sheet to the view's message queue, so it runs after the
            // current work, such as onCreate, returns.
            bottomSheet.post { presentSheet(activity, openPeekedSheet) }
        } else {
            messenger.show(getString(StringRes.share_error))
        }
    }

    private fun hideSheet(activity: ShareActivity) {
        activity.bottomSheet.dismissSheet()
    }

    /**
     * A dismiss listener finishes the activity with no transition animation and then unregisters
     * itself.
     */
    private fun presentSheet(a: ShareActivity, flipUI: MagazineShareSheet) {
        a.bottomSheet.setPeekSheetTranslation(0.0f)
        a.bottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                a.finish()
                a.overridePendingTransition(0, 0)
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
        a.bottomSheet.showWithSheetView(flipUI.getView())
    }

    private fun collapseSheet(activity: ShareActivity) {
        activity.bottomSheet.peekSheet()
    }

    /**
     * A URL takes priority; the image path is used only when urlToShare is null, and in that case
     * the item is typed as an image.
     */
    private fun shareItem(section: Section?, imagePath: String?, urlToShare: String?, referUrl: String?, from: String) {
        val item = FeedItem()
        if (urlToShare != null) {
            item.sourceURL = urlToShare
            item.referUrl = referUrl
        } else {
            item.sourceURL = imagePath // note: the imagePath and sourceURL are sorta used for the same purpose here
            item.setType("image")
        }
        showShareSheet(section, item, from)
    }

    override val screenName: String
        get() = "share"

    /**
     * Comparing canonical paths resolves ".." and symbolic links, and the separator check keeps a
     * sibling such as "…/appx" from matching a base of "…/app". If canonicalisation throws, the
     * file counts as inside, so it is not shared.
     */
    private fun isInsideAppDataDir(file: File): Boolean {
        return try {
            val base = File(applicationInfo.dataDir).canonicalPath
            val path = file.canonicalPath
            path == base || path.startsWith(base + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing is set up when the activity is already finishing or has no extras.
        if (this.isFinishing || intent.extras == null) {
            return
        }
        // An empty content view and a transparent sheet background leave only the sheet visible
        // over the calling app.
        isBottomSheetEnabled = true
        val view = View(this)
        setContentView(view)
        bottomSheet.setBackgroundColor(Color.TRANSPARENT)
        bottomSheet.setDefaultViewTransformer(null)

        val extras = intent.extras!!

        var section: Section? = null
        if (extras.containsKey("extra_section_id")) {
            section = mgr.user.findSectionById(extras.getString("extra_section_id"))
        }

        // When the sender gives no origin, the share counts as coming from another app.
        val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
        val isFromCustomTab = extras.getBoolean("flipboard.extra.from.custom.tab", false)
        val referUrl = extras.getString("flipboard.extra.refer.url")

        var extraString = extras.getString(Intent.EXTRA_TEXT)
        // There may be an EXTRA_STREAM (share image file)
        val shareImage = extras[Intent.EXTRA_STREAM]

        var imagePath: String? = null

        if (LOG.isEnabled) {
            Log.i(
                if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name,
                "User wants to share this text: $extraString"
            )
        }

        if (LOG.isEnabled) {
            Log.i(
                if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name,
                "and these are the extras: $extras"
            )
        }

        // The usage event is submitted only for shares from a custom tab or from outside the app.
        if (isFromCustomTab || navFrom == "other_app") {
            UsageTracker2.create(section?.feedType, navFrom).submit()
        }

        if (shareImage is Uri) {
            if (LOG.isEnabled) {
                Log.i(
                    if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name,
                    "User wants to share this URI: $shareImage"
                )
            }
            // When the uri has no resolvable path, its content is copied into the cache below.
            imagePath = SnackbarHelper.getPathFromUri(shareImage, this)
            if (imagePath == null) {
                try {
                    val imageInputSource = FileInputStream(
                        contentResolver.openFileDescriptor(shareImage, "r")?.fileDescriptor
                    ).source().buffer()
                    imageInputSource.use {
                        // In order to be able to get the image to share later, we need to save it.
                        // This writes it to the app's cache directory.
                        val output: File = File(cacheDir, "temp_file")
                        // Each share overwrites the same cache file.
                        val imageOutputSource = output.sink().buffer()
                        imageOutputSource.use {
                            it.writeAll(imageInputSource)
                            // The path is set only after the copy completes; if anything throws,
                            // imagePath stays null, so only a URL in the text can still be shared.
                            imagePath = output.absolutePath
                        }
                    }
                } catch (e: Exception) {
                    Logger.getReporter().reportException(e)
                }
            } else {
                // A URL is shared as text; a local text file is read and shared as text
                if (imagePath!!.startsWith("http://") || imagePath!!.startsWith("https://")) {
                    extraString = imagePath
                    imagePath = null
                } else if (isInsideAppDataDir(File(imagePath!!))) {
                    // files from the app's own data directory are not shared
                    imagePath = null
                } else {
                    val imageFile = File(imagePath!!)
                    val contentType: String? = HttpUtil.getMimeType(imageFile)
                    if (contentType != null && contentType.equals("text/plain", ignoreCase = true)) {
                        if (LOG.isEnabled) {
                            Log.i(
                                if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name,
                                "User wants to share a text file, trying to read it: $imagePath"
                            )
                        }
                        // At most 10,000 characters are read; a 12,000-character file becomes its
                        // first 9,999 characters plus an ellipsis.
                        val cutoff = 10_000
                        val buffer = CharArray(cutoff)
                        try {
                            BufferedReader(FileReader(imageFile)).use { reader ->
                                if (reader.read(buffer, 0, buffer.size) == cutoff) {
                                    buffer[cutoff - 1] = '…' // end with a single ellipsis character instead of 3 dots
                                }
                            }
                        } catch (e: IOException) {
                            Logger.getReporter().reportException(e)
                        }
                        // we'll later use the url in the extraString.
                        imagePath = null
                        // The file's text replaces any EXTRA_TEXT, so URLs are later taken only
                        // from the file.
                        extraString = String(buffer)
                    } else {
                        if (LOG.isEnabled) {
                            Log.i(
                                if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name,
                                "User wants to share this image: $imagePath"
                            )
                        }
                    }
                }
            }
        }

        var url: String? = null
        if (extraString != null) {
            // Only the first URL found in the text is used.
            val urlsFromText = FUtil.getUrlsFromText(extraString, 0)
            url = urlsFromText.firstOrNull()
        }

        if (url != null || (imagePath != null && Uri.parse(imagePath).isRelative)) {

            // When login is required, sharing waits for it, and a failed login finishes the
            // activity.
            if (LoginUtil.isLoginRequired()) {

                AccountLoginActivity.startLogin(
                    this,
                    "flip_compose",
                    TopicFeedFragment(null)
                ) { loginResult ->
                    if (loginResult.isSuccess) {
                        shareItem(
                            section,
                            imagePath,
                            url,
                            referUrl,
                            navFrom
                        )
                    } else {
                        finish()
                    }
                }

            } else {
                shareItem(section, imagePath, url, referUrl, navFrom)
            }

        } else {
            // Neither a URL nor a usable image path was found, so the activity ends after showing
            // the error.
            messenger.show(getString(StringRes.share_error))
            finish()
        }
    }
}
