package app.ui

import android.content.Context
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.service.FlipboardManager
import json.FlipmagVariables
import java.io.IOException

/**
 * The user comms shipped with the app, so they can be shown before (or without) the server's copy:
 * their text in the asset [ASSET_NAME], their placeholder images as drawables named "user_comm_<id>".
 */
object BundledUserComms {
    private const val ASSET_NAME = "user_comms.json"

    /** The bundled items by id; none when the app ships no bundle. */
    @JvmStatic
    fun loadBundled(context: Context): Map<String, UserCommsItem> = try {
        context.assets.open(ASSET_NAME).bufferedReader().use { reader ->
            FlipmagVariables.fromJson(reader.readText(), UserCommsResponse::class.java)?.results.orEmpty().associateBy { it.id }
        }
    } catch (e: IOException) {
        emptyMap()
    }

    /** The placeholder image of the user comm [id], or 0 when it has none. */
    @JvmStatic
    fun resourceIdFor(id: String): Int {
        val context = FlipboardManager.instance.appContext
        return context.resources.getIdentifier("user_comm_$id", "drawable", context.packageName)
    }
}
