/*
 * Reads and writes a section's meta, items and sidebar groups as JSON through FlipmagVariables,
 * one file each in the section's own folder. The save methods write synchronously on the caller's
 * thread. loadItems and loadSidebarGroups read on the io scheduler once subscribed, while loadMeta
 * and loadItemsSync read at once on the caller's thread.
 */
package flipboard.io

import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import json.FlipmagVariables
import java.io.File

/**
 * The disk cache of the sections: for each section its meta, its items and its sidebar groups,
 * as JSON files in a folder of the app's cache named after the section's remote id.
 */
object SectionDataCache {
    private const val META = "meta.json"
    private const val ITEMS = "items.json"
    private const val SIDEBAR = "sidebar.json"

    private val itemsType = object : TypeToken<List<FeedItem>>() {}.type
    private val sidebarType = object : TypeToken<List<SidebarGroup>>() {}.type

    private fun folder(section: Section): File {
        // Characters other than letters, digits, '.', '_' and '-' become '_', so the remote id
        // "topic/news:1" uses the folder topic_news_1.
        val name = section.remoteId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(FlipboardManager.instance.appContext.cacheDir, "sections"), name)
    }

    private fun write(section: Section, fileName: String, value: Any?) {
        val dir = folder(section)
        // Creates the folder on the first write; writeText replaces any earlier file of that name.
        dir.mkdirs()
        File(dir, fileName).writeText(FlipmagVariables.toJson(value))
    }

    private fun read(section: Section, fileName: String): String? {
        val file = File(folder(section), fileName)
        // A missing file reads as null, which the item and sidebar loaders turn into an empty
        // list.
        return if (file.exists()) file.readText() else null
    }

    @JvmStatic
    fun loadMeta(section: Section): Section.Meta? =
        FlipmagVariables.fromJson(read(section, META), Section.Meta::class.java)

    @JvmStatic
    fun loadItemsSync(section: Section): List<FeedItem> =
        read(section, ITEMS)?.let { FlipmagVariables.getGson().fromJson<List<FeedItem>>(it, itemsType) } ?: emptyList()

    @JvmStatic
    fun loadItems(section: Section): Observable<List<FeedItem>> =
        Observable.fromCallable { loadItemsSync(section) }.subscribeOn(Schedulers.io())

    @JvmStatic
    fun loadSidebarGroups(section: Section): Observable<List<SidebarGroup>> =
        Observable.fromCallable {
            read(section, SIDEBAR)?.let { FlipmagVariables.getGson().fromJson<List<SidebarGroup>>(it, sidebarType) } ?: emptyList()
        }.subscribeOn(Schedulers.io())

    /**
     * Writes the section's meta and items; the sidebar groups too when [refreshSidebar] is set.
     */
    @JvmStatic
    fun saveItems(section: Section, refreshSidebar: Boolean) {
        write(section, META, section.meta)
        write(section, ITEMS, section.items)
        if (refreshSidebar) {
            saveSidebar(section)
        }
    }

    @JvmStatic
    fun saveSidebar(section: Section) {
        // A section without sidebar groups gets an empty list on disk, so a later load gives an
        // empty list rather than older groups.
        write(section, SIDEBAR, section.cachedSidebarGroups ?: emptyList<SidebarGroup>())
    }

    @JvmStatic
    fun delete(section: Section) {
        // Removes all three files along with the folder.
        folder(section).deleteRecursively()
    }
}
