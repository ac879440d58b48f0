package experiments

import abtest.ExperimentManager
import flipboard.service.AppPreferences

/**
 * Experiment 739 (no dynamic sections): groups 3 and 5 show the "search more topics" hint, 4 and 5 change the title.
 * The developer settings can override the group.
 */
object SearchTopicsGate {
    private const val EXPERIMENT_ID = 739

    private val group: Int?
        get() = AppPreferences.getGlobalPrefs().getString("pref_key_search_more_topics_override", "0")
            ?.toIntOrNull()?.takeIf { it != 0 }
            ?: ExperimentManager.getGroup(EXPERIMENT_ID)

    /** Whether the hint is shown. */
    @JvmStatic
    fun isEnabled(): Boolean = group == 3 || group == 5
}
