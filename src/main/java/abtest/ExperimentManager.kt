package abtest

/**
 * The A/B test experiments the server put the user in (experiment id to group), as received at login.
 */
object ExperimentManager {
    @Volatile
    private var experiments: Map<String, Any> = emptyMap()

    @JvmStatic
    fun setExperiments(experiments: Map<String, Any>?) {
        this.experiments = experiments?.toMap() ?: emptyMap()
    }

    /** The group the user is in for [experimentId], or null when not in that experiment. */
    @JvmStatic
    fun getGroup(experimentId: Int): Int? = experiments[experimentId.toString()]?.let { groupOf(it) }

    /** The experiments the user is in, as "id:group" pairs separated by commas. */
    @JvmStatic
    fun getAbTests(): String = experiments.entries.joinToString(",") { "${it.key}:${groupOf(it.value) ?: it.value}" }

    private fun groupOf(value: Any): Int? = when (value) {
        is Number -> value.toInt()
        else -> value.toString().toIntOrNull()
    }
}
