/*
 * Lets the user pick an image or, when a camera app exists, take a photo into a prepared file.
 * createSaveLocation clears old temp images and makes a new JPEG exposed through a FileProvider
 * URI. createIntent stores that location in a shared companion field before building the chooser.
 * parseResult then returns the chosen content URI, or that stored location when the result carries
 * no data.
 */
package app.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import app.resources.StringRes
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TakePhotoContract: ActivityResultContract<TakePhotoContract.ImageSaveLocation, TakePhotoContract.ImageSaveLocation?>() {

    data class ImageSaveLocation(val uri: Uri, val absolutePath: String? = null)

    companion object {
        /**
         * Shared by all instances and set only in createIntent, so parseResult can fall back to it
         * only after createIntent has run in the same process.
         */
        private var pendingInput: ImageSaveLocation? = null

        @JvmStatic
        fun createSaveLocation(context: Context): ImageSaveLocation? {
            // Yields null when getExternalFilesDir returns null, for example when shared storage
            // is unavailable.
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { dir ->
                dir.listFiles { _, name -> name.isTempImageFile() }?.forEach { file ->
                    file.delete()
                }
                val time = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
                try {
                    // createTempFile adds a unique part between the prefix and ".jpg"; an
                    // IOException turns into a null location.
                    File.createTempFile("temp_image_${time}_", ".jpg", dir)
                } catch (e: IOException) {
                    null
                }?.let { file ->
                    val uri = FileProvider.getUriForFile(context, context.resources.getString(StringRes.file_provider_authority), file)
                    ImageSaveLocation(uri, file.absolutePath)
                }
            }
        }

        private fun String.isTempImageFile(): Boolean {
            return startsWith("temp_image_")
        }
    }

    override fun createIntent(context: Context, input: ImageSaveLocation): Intent {
        pendingInput = input
        val getContent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val pickImage = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, input.uri)
        }
        // Without a camera activity only the gallery pick is offered next to the content chooser.
        return if (takePhoto.resolveActivity(context.packageManager) == null) { // No camera app installed?
            Intent.createChooser(getContent, context.resources.getString(StringRes.image_chooser_title)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickImage))
            }
        } else {
            Intent.createChooser(getContent, context.resources.getString(StringRes.image_chooser_title)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhoto, pickImage))
            }
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ImageSaveLocation? {
        return when(resultCode) {
            // A picker returns its URI in intent.data with no absolute path; a camera writing to
            // EXTRA_OUTPUT usually returns no data, so the pending location is used.
            Activity.RESULT_OK -> intent?.data?.let { ImageSaveLocation(it) }
                ?: pendingInput
            else -> null
        }
    }
}
