package app.photo

import android.app.Activity
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The contract that asks for a photo (camera or library) and gives back where it is. */
@RunWith(RobolectricTestRunner::class)
class TakePhotoContractTest {
    /** The screen was recreated while the camera was open: its new contract still knows where the camera saved the photo. */
    @Test
    fun theContractOfARecreatedScreenStillHasTheSaveLocation() {
        val location = TakePhotoContract.ImageSaveLocation(Uri.parse("content://x/temp_image_1.jpg"), "/x/temp_image_1.jpg")
        TakePhotoContract().createIntent(RuntimeEnvironment.getApplication(), location)
        // the camera answers OK with no data: the photo is where it was asked to go
        assertEquals(location, TakePhotoContract().parseResult(Activity.RESULT_OK, null))
    }
}
