/*
 * Saves a feed item's image with and without the storage permission and checks MediaStore and what
 * the reader is shown. A local HTTP server serves an 8 by 8 PNG for any path, and the item built
 * from JSON points its large image at that server's port. With the permission granted, the saver
 * downloads the image and inserts one MediaStore row, then shows a toast. When the permission
 * result is a denial, a snackbar asks for it and nothing is inserted.
 */
package app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import flipboard.StartHarness
import flipboard.activities.AboutActivity
import flipboard.model.FeedItem
import json.FlipmagVariables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Saving an item's image puts it in MediaStore and says so; without the permission a snackbar asks for it. */
@RunWith(RobolectricTestRunner::class)
class ImageSaverTest {
    // the image host that the item's image lives on
    private val imageHost = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The PNG is encoded once and the same bytes go out for every request.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The context "/" matches every path, so "/blue.png" and any other path get the image.
        createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            // The exact length is sent, so the client reads the whole body and no chunked encoding
            // is used.
            exchange.sendResponseHeaders(200, png.size.toLong())
            // Closing the body ends the exchange.
            exchange.responseBody.use { it.write(png) }
        }
        // Port 0 makes the system pick a free port, which item() reads back from the server's
        // address.
        start()
    }

    /**
     * Stops at once without waiting for requests still running, so the port is freed after each
     * test.
     */
    @After
    fun stop() = imageHost.stop(0)

    private fun item(): FeedItem = FlipmagVariables.fromJson(
        """{"id":"photo-9","type":"image","service":"flipboard","title":"Blue hour","sourceURL":"https://news.example/photo/blue",
           "image":{"largeURL":"http://127.0.0.1:${imageHost.address.port}/blue.png","original_width":8,"original_height":8}}""",
        FeedItem::class.java)!!

    /**
     * setup() takes the activity through create, start and resume, so it can show a toast or a
     * snackbar.
     */
    private fun open() = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup().get()

    @Test
    fun grantedSaveInsertsTheImageAndSaysSaved() {
        // Granted before the save starts, so the save can go ahead without asking the reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open()

        ImageSaver.requestSaveImage(activity, item(), null)
        // Gives the download and the MediaStore insert time to finish.
        StartHarness.settle(6000)

        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        // The title is the item's title followed by "-" and a suffix, so only its start is
        // compared.
        assertTrue(insert.contentValues.getAsString(MediaStore.Images.Media.TITLE).startsWith("Blue hour-"))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedPermissionShowsTheSnackbar() {
        val activity = open()

        ImageSaver.requestSaveImage(activity, item(), null)
        // Delivers a denial to the activity directly, as the system's permission prompt would.
        activity.onRequestPermissionsResult(4242, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Runs what was posted to the main looper, such as the snackbar, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(StartHarness.texts(activity.window.decorView).contains("Saving images needs the storage permission"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }
}
