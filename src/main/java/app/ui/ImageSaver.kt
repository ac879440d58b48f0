/*
 * Saves a feed item's image into the device's shared image collection and tells the user how it
 * went. requestSaveImage asks for storage permission, and onPermissionResult either calls
 * saveImage or offers a settings shortcut. saveImage checks the save policy, records a usage event
 * and shows a progress dialog. It then downloads the image and writes it to the media store on the
 * download's scheduler. Back on the main thread it posts a notification and message, or shows a
 * retry dialog. The dialog tag "saving_image" links showSavingDialog to the later dismissals in
 * onImageSaved and showSaveError.
 */
package app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import app.resources.Colors
import app.resources.DrawableResourceIds
import app.resources.Strings
import app.usage.detailViewDisplayStyle
import com.google.android.material.snackbar.Snackbar
import okio.sink
import dialogs.AlertDialogFragment
import dialogs.DialogEventListener
import dialogs.PrivacyManagerDialog
import dialogs.SavingImageDialog
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.CoverUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import okhttp3.ResponseBody
import ui.BaseNotification
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import util.PendingIntentFlags
import util.ViewUtils
import io.reactivex.rxjava3.core.Observable
import java.io.IOException

object ImageSaver {

    /**
     * Used only to report successful saves; failures are logged through AppLogger.main.
     */
    private var logger: AppLogger = AppLogger.create("imageSave")


    /**
     * Crops the centre square of the bitmap, scaled down if needed, for use as the notification's
     * large icon.
     */
    private fun squareBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        var height = bitmap.height
        val offsetX: Int
        val offsetY: Int
        if (width > height) {
            offsetX = (width - height) / 2
            offsetY = 0
        } else {
            offsetX = 0
            offsetY = (height - width) / 2
            // In this branch the square side is the width, so height is reused as the side length
            // for both branches below.
            height = width
        }

        val targetSize = 512
        var matrix: Matrix? = null
        // Only images whose side is larger than 512 are scaled; smaller squares keep their own
        // size.
        if (height > targetSize) {
            // scale down to 512
            val scaler = targetSize / height.toFloat()
            matrix = Matrix()
            matrix.setScale(scaler, scaler)
        }
        // Example: a 1200x800 bitmap gives offsetX 200 and side 800, and the 0.64 scale turns the
        // crop into 512x512.
        return Bitmap.createBitmap(bitmap, offsetX, offsetY, height, height, matrix, true)
    }

    private fun saveImageToGallery(feedItem: FeedItem, activity: FlipboardActivity, body: ResponseBody): Uri? {
        // The millisecond timestamp keeps repeated saves of the same item from sharing a title and
        // display name.
        val title = CoverUtils.itemTitle(feedItem, activity.getString(Strings.image_title_fallback)) +
                '-' + System.currentTimeMillis()
        try {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, title)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title)
            // The stored MIME type is taken from the download response's content type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, body.contentType().toString())
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ the row is marked pending, so other apps don't see the file until it
                // has been fully written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val cr: ContentResolver = FlipboardManager.instance().getAppContext().contentResolver
            // API 29+ targets the primary external volume explicitly; older releases use the
            // legacy external images URI.
            val imageUri = cr.insert(if (Build.VERSION.SDK_INT >= 29) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }, values)
            if (imageUri != null) {
                // use closes the output stream even when the copy throws.
                cr.openOutputStream(imageUri).use { output ->
                    if (output == null) {
                        throw IOException("Failed to open output stream to save image")
                    }
                    // Copies the entire response body into the new media entry.
                    body.source().readAll(output.sink())
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    // Values are cleared so the update changes only IS_PENDING, publishing the
                    // finished file.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    cr.update(imageUri, values, null, null)
                }
                if (logger.isEnabled()) {
                    logger.i("Image saved to $imageUri")
                }
                return imageUri
            }
        } catch (e: IOException) {
            if (AppLogger.main.isEnabled()) {
                AppLogger.main.w("image save failed", e)
            }
            // Rethrown as an unchecked exception so the error reaches the Rx error path in
            // saveImage.
            throw RuntimeException(e)
        } finally {
            // The response body is closed on every path: success, a null insert result and
            // failure.
            try {
                body.close()
            } catch (e: Exception) {
                if (AppLogger.main.isEnabled()) {
                    AppLogger.main.w("couldn't close response body", e)
                }
            }
        }
        // Reached only when the content resolver's insert returned no URI.
        return null
    }

    private fun notifySaved(activity: FlipboardActivity, uri: Uri?) {
        if (uri != null) {
            // Posts a notification with the fixed id 5 on the "general_flipboard" channel.
            SavedImageNotification(5, uri).post(activity, "general_flipboard")
        }
    }

    private fun onImageSaved(activity: FlipboardActivity, uri: Uri?) {
        // The progress dialog is dismissed only while resumed, because dismissing a fragment after
        // its state is saved throws. The confirmation message below is shown either way.
        if (activity.isResumed()) {
            (activity.supportFragmentManager.findFragmentByTag(
                "saving_image"
            ) as DialogFragment?)?.dismiss()
        }
        activity.messenger.show(activity.getString(Strings.image_saved))
    }

    private fun showSaveError(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section?,
        e: Throwable
    ) {
        // When the activity isn't resumed, no error UI is shown.
        if (activity.isResumed()) {
            (activity.supportFragmentManager.findFragmentByTag("saving_image") as PrivacyManagerDialog?)?.dismiss()
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(Strings.save_failed_title)
            // Not dismissible, so the user has to choose retry or cancel.
            dialog.setDismissible(false)
            dialog.setPositiveButtonRes(Strings.retry)
            dialog.setNegativeButtonRes(Strings.cancel)
            dialog.setDialogListener(object : DialogEventListener() {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    // Retry runs saveImage directly without asking for permission again, and shows
                    // a fresh progress dialog.
                    saveImage(activity, feedItem, section)
                }
            })
            dialog.show(activity.supportFragmentManager, "save_failed")
        }
    }

    @JvmStatic
    fun requestSaveImage(activity: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // The granted or denied result is passed on to onPermissionResult.
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext { granted -> onPermissionResult(activity, feedItem, section, granted) }
                .subscribe(EditionChangedEvent())
    }

    private fun onPermissionResult(activity: FlipboardActivity, feedItem: FeedItem, section: Section?, granted: Boolean) {
        if (granted) {
            saveImage(activity, feedItem, section)
        } else {
            val snackbar = Snackbar.make(activity.contentView2, Strings.storage_permission_needed, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(Strings.settings) { v -> openAppSettings(activity, v) }
            // An explicit 8000 ms duration replaces the LENGTH_INDEFINITE passed to make.
            snackbar.duration = 8000
            snackbar.show()
        }
    }

    private fun openAppSettings(activity: FlipboardActivity, v: View) {
        val settings = Intent()
        // Opens the system details screen for the package named in the data URI, where the user
        // can grant storage permission.
        settings.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        settings.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(settings)
    }

    private fun showSavingDialog(activity: FlipboardActivity) {
        if (activity.isResumed()) {
            val savingImageDialog = SavingImageDialog()
            savingImageDialog.setMessageRes(Strings.saving_image)
            // An indeterminate, non-dismissible dialog stays up until onImageSaved or
            // showSaveError removes it by its tag.
            savingImageDialog.setIndeterminate(true)
            savingImageDialog.setDismissible(false)
            savingImageDialog.show(activity.supportFragmentManager, "saving_image")
        }
    }

    @SuppressLint("MissingPermission")
    fun saveImage(activity: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // The policy is checked again here because saveImage is public and is also reached from
        // the retry button.
        if (!feedItem.canSaveImage()) {
            logNonFatal(IllegalStateException("Trying to save invalid image"))
            return
        }
        // The usage event is submitted before the download, so it is recorded even if the save
        // later fails.
        val save = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            save.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        save.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
            .set(UsageEvent.CommonEventData.item_type, feedItem.type)
            .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
            .set(UsageEvent.CommonEventData.display_style, feedItem.detailViewDisplayStyle)
            .submit()
        val imageUrl = feedItem.getLargestUrl()!!
        showSavingDialog(activity)
        // map writes the image to the gallery, and observeOn moves the notification, message and
        // error handling onto the main thread for UI work.
        ImageDownloader.create(activity).load(imageUrl).responseBody()
            .map { body: ResponseBody -> saveImageToGallery(feedItem, activity, body)!! }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { uri: Uri? -> notifySaved(activity, uri) }
            .doOnNext { uri: Uri? -> onImageSaved(activity, uri) }
            .doOnError { e -> showSaveError(activity, feedItem, section, e) }
            .subscribe(EditionChangedEvent())
    }

    /**
     * Notification for a saved image: tapping it opens the image, and a share action sends it.
     */
    class SavedImageNotification(notificationId: Int, private val imageUri: Uri) : BaseNotification(notificationId) {
        override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
            val viewImageIntent = Intent(Intent.ACTION_VIEW)
            viewImageIntent.setDataAndType(imageUri, "image/*")
            // The read grant lets the receiving viewer app open the content URI.
            viewImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val viewPendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                0,
                viewImageIntent,
                PendingIntentFlags.create(0, false)
            )
            val shareImageIntent = Intent(Intent.ACTION_SEND)
            shareImageIntent.type = "image/*"
            shareImageIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // Both PendingIntents use request code 0, but their intents have different actions, so
            // they stay separate.
            val sharePendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                0,
                shareImageIntent,
                PendingIntentFlags.create(0, false)
            )
            val resolver: ContentResolver = FlipboardManager.instance().getAppContext().contentResolver
            val bitmap: Bitmap
            // ImageDecoder is used on API 28+, and MediaStore.getBitmap on older releases.
            bitmap = if (Build.VERSION.SDK_INT >= 28) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, imageUri))
            } else {
                MediaStore.Images.Media.getBitmap(resolver, imageUri)
            }
            // Auto-cancel removes the notification once its content intent is tapped.
            val builder = NotificationCompat.Builder(context, "general_flipboard")
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(context.getString(Strings.image_saved))
                .addAction(DrawableResourceIds.share_action_icon, context.getString(Strings.share), sharePendingIntent)
                .setSmallIcon(DrawableResourceIds.notification_icon)
                .setColor(ViewUtils.resolveColor(context, Colors.notification_color))
            // picture style built from the squared thumbnail and the full image
            val style = NotificationCompat.BigPictureStyle()
                .bigLargeIcon(squareBitmap(bitmap))
                .bigPicture(bitmap)
            builder.setStyle(style)
            // The bitmap is decoded synchronously inside this call, before the Observable is
            // created.
            return Observable.just(builder.build())
        }
    }
}
