package features

import app.experiments.NglExperiment

/**
 * The NGL toggle the user can set.
 */
object NglToggle {
    /** Whether NGL was switched on explicitly. */
    @JvmStatic
    fun isForced(): Boolean = NglExperiment.nglToggle == true
}
