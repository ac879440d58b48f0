package flipboard.service

import android.util.Log
import androidx.core.content.edit
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import json.fromJsonBytes
import app.settings.LocaleManager
import app.ui.Logger
import reactive.Optional
import reactive.ValueSubject
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

/**
 * A store that maintains the state of our content guide data.
 */
object ContentGuideStore {

    /**
     * The current edition
     */
    @JvmStatic
    var currentEdition: ConfigEdition? = null

    /**
     * The set of editions available.
     */
    var editions = listOf<ConfigEdition>()
        private set

    /**
     * Emits a [ContentGuideState] whenever a valid content guide has been loaded.
     */
    @JvmStatic
    val guideFlow = ValueSubject<ContentGuideState>()

    /**
     * Fetch the content guide static file and update state.
     */
    @JvmStatic
    fun fetchContentGuide(): Observable<Optional<ConfigContentGuide>> =
        StaticFileFetcher[StaticFile.CONTENT_GUIDE]
            .asObservable()
            .map {
                // A result that is not a FileBytesRequest, or bytes that fail to parse, yield an
                // empty Optional.
                val guide = (it as? FileBytesRequest)?.fileBytes?.fromJsonBytes(ConfigContentGuide::class.java)
                // a guide without sections or editions counts as missing
                Optional<ConfigContentGuide>(if (guide?.sections.isNullOrEmpty() or guide?.editions.isNullOrEmpty()) null else guide)
            }
            .doOnNext { result ->
                val guide = result.value
                // An empty result keeps the previous editions and current edition and emits
                // nothing.
                if (guide != null) {
                    editions = guide.editions
                    // This is null when no edition is flagged as current.
                    currentEdition = guide.editions.firstOrNull { it.currentEdition }
                    guideFlow.emit(ContentGuideState(guide))
                }
            }
            .doOnError { throwable ->
                val log = StaticFileFetcher.log
                if (log.isEnabled) {
                    val tag = if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}"
                    if (throwable == null) {
                        Log.d(tag, "[${StaticFile.CONTENT_GUIDE.filename}] Error parsing file")
                    } else {
                        Log.d(tag, "[${StaticFile.CONTENT_GUIDE.filename}] Error parsing file", throwable)
                    }
                }
            }

    /**
     * The currently selected content guide language, or the system language if none is set.
     */
    @JvmStatic
    var language2: String
        get() = globalSharedPrefs.getString("content_guide_language", null)
            ?: Locale.getDefault().language
        set(value) = globalSharedPrefs.edit {
            // The sentinel removes the stored value, so the getter falls back to the system
            // language.
            if (value == "use_system_default") {
                remove("content_guide_language")
            } else {
                putString("content_guide_language", value)
            }
        }

    /**
     * The currently selected content guide locale, or the default locale if none is set.
     */
    @JvmStatic
    var locale: String
        get() = globalSharedPrefs.getString("content_guide_locale", null)
            ?: LocaleManager.currentLocale
        set(value) = globalSharedPrefs.edit {
            // The sentinel removes the stored value, so the getter falls back to
            // LocaleManager.currentLocale.
            if (value == "use_system_default") {
                remove("content_guide_locale")
            } else {
                putString("content_guide_locale", value)
            }
        }
}
