/*
 * Shows the user's current avatar in an ImageView and lets them replace it with a camera shot or a
 * library photo, or clear it. A tap on the image or the optional subtitle opens a chooser dialog.
 * A picked photo goes through uploadImage, which loads a 256x256 bitmap, and then rotateAndUpload,
 * which applies the EXIF rotation, compresses the bitmap to JPEG and uploads it. onUploadSuccess
 * then shows the URL the server returns. avatarUrl holds whatever was last shown and decides
 * whether the remove option appears. onChooseComplete fires after a successful upload, after a
 * removal and whenever the dialog closes.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import reactive.ObserverAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.ImageManager
import util.setTitleRes
import util.DisplayUtils
import util.ViewUtils
import java.io.ByteArrayOutputStream

class AvatarPicker(
    private val flipboardActivity: FlipboardActivity,
    private val imageView: ImageView,
    private val subtitle: TextView? = null,
    private val onChooseComplete: () -> Unit = {}
) {

    // Holds the last value passed to showAvatar, which may be null, blank or a URL. showChooser
    // offers the remove entry whenever it is non-null.
    var avatarUrl: String? = null
        private set

    init {
        // Seeds the view from the "flipboard" account; with no such account or no avatar URL, the
        // placeholder is shown.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val avatarUrl = account?.avatarUrl
        showAvatar(avatarUrl)
        imageView.setOnClickListener { onImageClicked(it) }
        subtitle?.setOnClickListener { onSubtitleClicked(it) }
    }

    private fun onImageClicked(view: View) {
        showChooser()
    }

    private fun onSubtitleClicked(view: View) {
        showChooser()
    }

    // A null or blank URI, such as a gallery result with no data, is dropped silently. filePath is
    // only set for camera captures, and only rotateAndUpload uses it, for the EXIF lookup.
    private fun uploadImage(imageUri: Uri?, filePath: String?) {
        if (imageUri != null) {
            val uriStr = imageUri.toString()
            if (!uriStr.isBlank()) {
                // The upload starts from doOnNext only once a bitmap arrives; a load failure goes
                // to onLoadError instead.
                ImageManager.create(flipboardActivity)
                    .load(imageUri.toString())
                    .bitmap(256, 256)
                    .doOnNext { bitmap -> rotateAndUpload(filePath, bitmap) }
                    .doOnError { e -> onLoadError(e) }
                    .subscribe(ObserverAdapter())
            }
        }
    }

    private fun rotateAndUpload(filePath: String?, bitmap: Bitmap) {
        // Showing the progress dialog is posted to the UI thread because this runs from the image
        // loader's callback. Both upload callbacks dismiss it.
        FlipboardManager.instance.runOnUiThread {
            flipboardActivity.createProgressBuilder().show()
        }

        var rotatedBitmap = bitmap

        // Only camera captures carry a file path, so gallery images are uploaded as loaded. Any
        // orientation other than the three rotations, including mirrored or undefined, leaves the
        // bitmap unchanged. For example, ROTATE_90 on a 256x192 bitmap yields 192x256.
        if (filePath != null) {
            val ei = ExifInterface(filePath)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap = rotateBitmap(bitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap = rotateBitmap(bitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotatedBitmap = rotateBitmap(bitmap, 270f)
            }
        }

        val out = ByteArrayOutputStream()
        // Encodes the bitmap in memory at JPEG quality 85, and those same bytes become the
        // image/jpeg request body.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        val bytes = out.toByteArray()
        FlipboardManager.instance.services.contentApi
            .uploadAvatar(bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
            .let { ViewUtils.subscribeOnIo(it) }
            .let { ViewUtils.observeOnMain(it) }
            .doOnNext { onUploadSuccess(it) }
            .doOnError { e -> onUploadError(e) }
            .subscribe(ObserverAdapter())
    }

    private fun onUploadSuccess(itemResult: FlapObjectResult<String>) {
        // The server's result is taken as the new avatar URL, so avatarUrl and the shown image
        // change only after a successful upload.
        showAvatar(itemResult.result as String?)
        flipboardActivity.dismissProgressDialog()
        onChooseComplete()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUploadError(e: Throwable) {
        flipboardActivity.dismissProgressDialog()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLoadError(e: Throwable) {
        // Dismisses any progress dialog and tells the user the image could not be loaded; no
        // upload is attempted.
        FlipboardManager.instance.post {
            flipboardActivity.dismissProgressDialog()
            flipboardActivity.messenger.showMessage(flipboardActivity.getString(R.string.image_load_error))
        }
    }

    private fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Rotates about the origin with filtering on and returns a new bitmap sized to the rotated
        // bounds, so 90 and 270 swap width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun showAvatar(s: String?) {
        avatarUrl = s
        // A blank string counts as no avatar; removal passes an empty string so that it lands here
        // and shows the placeholder.
        if (s == null || s.isBlank()) {
            imageView.setImageResource(R.drawable.avatar_placeholder)
        } else {
            ImageManager.create(flipboardActivity).circle()
                .placeholder(R.drawable.avatar_placeholder)
                .load(s)
                .into(imageView)
        }
    }

    private fun showChooser() {
        // The list is rebuilt on each open so that the remove entry follows the current avatarUrl.
        val items = mutableListOf<ChooserItem>()

        items.add(ChooserItem(R.string.take_photo, R.drawable.ic_camera) {
            // Each capture gets its own timestamp-named cache file; if the file cannot be created,
            // the option does nothing.
            val imageFile = DisplayUtils.createCacheFile(flipboardActivity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (imageFile != null) {
                val photoURI = FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.provider_authority), imageFile)
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The camera app writes into our FileProvider URI, so every activity that can
                // handle the capture intent is granted read and write access before launch.
                val infos = flipboardActivity.packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
                val packageNames = mutableListOf<String>()
                for (info in infos) packageNames.add(info.activityInfo.packageName)
                for (packageName in packageNames) {
                    flipboardActivity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The grant is revoked whenever a result arrives. The file is uploaded only on
                // RESULT_OK, together with its absolute path for the EXIF check.
                flipboardActivity.startActivityForResultWithCallback(cameraIntent, 123) { _, resultCode, _ ->
                    flipboardActivity.revokeUriPermission(photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(photoURI, imageFile.absolutePath)
                    }
                }
            }
        })

        items.add(ChooserItem(R.string.photo_library, R.drawable.ic_photo_library) {
            val attachIntent = Intent()
            attachIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
            attachIntent.type = "image/*"
            attachIntent.action = Intent.ACTION_GET_CONTENT
            // The picked content URI comes back in data.data; a cancel or a missing URI leads to
            // no upload.
            flipboardActivity.startActivityForResultWithCallback(attachIntent, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadImage(data?.data, null)
                }
            }
        })

        if (avatarUrl != null) {
            items.add(ChooserItem(R.string.remove_photo, R.drawable.ic_remove_photo) {
                // Clears the shown avatar locally only; no service call is made here.
                showAvatar("")
                onChooseComplete()
            })
        }

        val adapter = ChooserAdapter(items)

        // Tapping an entry runs its callback, and the dialog also closes. onChooserDismissed then
        // calls onChooseComplete too, so callers can see it more than once for one choice.
        MaterialAlertDialogBuilder(flipboardActivity)
            .setTitleRes(R.string.change_your_photo)
            .setAdapter(adapter) { _, position -> onChooserItemSelected(adapter, position) }
            .setOnDismissListener { dialog -> onChooserDismissed(dialog) }
            .show()
    }

    private fun onChooserItemSelected(adapter: ChooserAdapter, position: Int) {
        adapter.getItem(position).callback()
    }

    private fun onChooserDismissed(dialog: DialogInterface) {
        onChooseComplete()
    }

    /** A choice of the photo dialog: its title, icon and what it does. */
    class ChooserItem(val titleResId: Int, val iconRes: Int, val callback: () -> Unit)

    // Backs the dialog's list with the given items. Item ids are simply positions.
    class ChooserAdapter(private val items: List<ChooserItem>) : BaseAdapter() {
        override fun getItem(position: Int): ChooserItem {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is offered and otherwise inflates one; either way,
            // the icon and title are rebound for this position.
            val itemView = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.avatar_picker_item, parent, false)
            val item = items[position]
            itemView.findViewById<ImageView>(R.id.avatar_picker_item_icon).setImageResource(item.iconRes)
            itemView.findViewById<TextView>(R.id.avatar_picker_item_title).setText(item.titleResId)
            return itemView
        }
    }
}
