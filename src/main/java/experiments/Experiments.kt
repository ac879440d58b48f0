package experiments

import abtest.ExperimentManager

/**
 * The user's experiments, as sent along with ad requests.
 */
object Experiments {
    /** The running experiments for Flint ad requests ("id:group,..."). */
    @JvmStatic
    fun getRunningExperimentsList(): String = ExperimentManager.getAbTests()

    /** The running experiments as a GAM targeting value. */
    @JvmStatic
    fun targetingString(): String = ExperimentManager.getAbTests()
}

object ExperimentUtils {
    /** The running experiments, for the ad report. */
    @JvmStatic
    fun activeExperiments(): String = ExperimentManager.getAbTests()
}
