/*
 * Builds, but does not send, a Graph API POST to "me/staging_resources" that uploads one image
 * under the parameter "file", always labelled image/png. uploadImage picks a route by Uri kind: a
 * file Uri with a path goes to uploadFile, which opens the file as a read-only descriptor, and a
 * content Uri is wrapped directly. The caller must execute the returned GraphRequest, and the
 * callback receives the response.
 */
package app.photos

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

/**
 * A small helper class to upload a photo to Facebook.
 */
object PhotoUploader {
    /**
     * Example: for a file Uri whose path is /sdcard/a.png, the request carries that file. A
     * content Uri is sent as is. FileNotFoundException can only come from the file route.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadImage(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        val path = imageUri.path
        if (Utility.isFileUri(imageUri) && path != null) {
            return uploadFile(
                accessToken,
                File(path),
                callback
            )
        }
        if (Utility.isContentUri(imageUri)) {
            // The content Uri is labelled image/png whatever its actual data is.
            val resource = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val bundle = Bundle(1)
            bundle.putParcelable("file", resource)
            return GraphRequest(
                accessToken,
                "me/staging_resources",
                bundle,
                HttpMethod.POST,
                callback
            )
        }
        // Reached for any other kind of Uri, and also for a file Uri whose path is null, since
        // that case skips the first branch.
        throw FacebookException("The image Uri must be either a file:// or content:// Uri")
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadFile(
        accessToken: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // Throws FileNotFoundException if the file cannot be opened. The descriptor is not closed
        // here; it travels inside the request's resource.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val resource = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val bundle = Bundle(1)
        bundle.putParcelable("file", resource)
        return GraphRequest(
            accessToken,
            "me/staging_resources",
            bundle,
            HttpMethod.POST,
            callback
        )
    }
}
