/*
 * Loads the dynamic-strings map for one language and hands it to the manager. Unless forceAll is
 * set, it first tries a per-language cache file. That file's path is the tracked dynamic-strings
 * file's path with the user language appended. If the cache is missing or yields nothing, the full
 * bytes are parsed and one language is chosen. The choice is the user language, else the device
 * language, else en, else an empty map. The chosen map is written to the cache file on a
 * background DynamicStringsWriter thread for later loads. Any exception is logged and reported,
 * and in that case setDynamicStrings is not called.
 */
package flipboard.service

import android.util.Log
import androidx.collection.ArrayMap
import app.settings.LocaleManager
import app.ui.Logger
import app.ui.logNonFatal
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import json.JsonHelper
import util.MathUtils

internal class DynamicStringsLoader(
    private val manager: FlipboardManager,
    private val key: String,
    private val forceAll: Boolean,
    private val bytes: ByteArray,
) : Function0<Unit> {

    override fun invoke() {
        try {
            val start = System.currentTimeMillis()
            val userLanguage = LocaleManager.getCurrentLocale()
            val deviceLanguage: String = Locale.getDefault().language
            // A key missing from getDynamicStringsFiles makes this throw, and the outer catch
            // turns that into a logged non-fatal.
            val dynamicString: DynamicStringsTxT = manager.getDynamicStringsFiles()[key]!!
            // The language value is appended to the absolute path with no separator.
            val onlyLanguageTranslations = File(dynamicString.getFile().absolutePath + userLanguage)
            var dynamicMap: Map<String, Any>? = null
            val typeToken = StringMapTypeToken()
            if (!forceAll && onlyLanguageTranslations.exists()) {
                val log = manager.getLog()
                if (log.isEnabled()) {
                    Log.i(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: ${log.name}", "Only loading the relevant language")
                }
                val `is` = FileInputStream(onlyLanguageTranslations)
                dynamicMap = try {
                    JsonHelper.fromStream(`is`, typeToken.e()) as Map<String, Any>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    logNonFatal(e)
                    onlyLanguageTranslations.delete()
                    null
                }
            }
            // Also reached when forceAll is set, when no cache file exists, or when the cache
            // parsed to null.
            if (dynamicMap == null) {
                val log = manager.getLog()
                if (log.isEnabled()) {
                    Log.i(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: ${log.name}", "Have to load all languages this time")
                }
                val allTranslations = JsonHelper.fromBytes(bytes, typeToken.e()) as Map<String, Any>?
                if (allTranslations != null) {
                    dynamicMap =
                        if (allTranslations.containsKey(userLanguage)) {
                            MathUtils.getMap(allTranslations, userLanguage)
                        } else {
                            if (allTranslations.containsKey(deviceLanguage)) {
                                MathUtils.getMap(allTranslations, deviceLanguage)
                            } else {
                                if (allTranslations.containsKey("en")) {
                                    MathUtils.getMap(allTranslations, "en")
                                } else {
                                    if (Logger.root.isEnabled()) Log.w(Logger.tag(), "unable to find dynamic strings for " + deviceLanguage + ": keys=" + allTranslations.keys)
                                    ArrayMap<String, Any>()
                                }
                            }
                        }
                    // The writer runs on its own thread, so this load does not wait for the disk
                    // write, even when the empty fallback map was chosen.
                    DynamicStringsWriter(dynamicMap, onlyLanguageTranslations).start()
                }
            }
            manager.setDynamicStrings(dynamicMap)
            val log = manager.getLog()
            if (log.isEnabled()) {
                Log.d(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: ${log.name}", "Loading strings took ${System.currentTimeMillis() - start} ms")
            }
        } catch (e: Exception) {
            val log = manager.getLog()
            if (log.isEnabled()) {
                Log.w(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: ${log.name}", "failed to parse dynamicStrings.json", e)
            }
            logNonFatal(e)
        }
    }
}
