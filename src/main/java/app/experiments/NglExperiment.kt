/*
 * Decides whether section boards use the NGL layout. A toggle stored in the user prefs wins
 * whenever it is set. Otherwise NGL is on if the manager reports isNglOptOut, or if any of three
 * experiments admits this device. Each experiment requires a user who is neither Briefing Plus nor
 * a subscriber, its own eligibility flag in the global prefs, and an ExperimentBuckets check on
 * the device udid. Every getter rereads the prefs on each access, so setNglToggle takes effect on
 * the next read without any cached state.
 */
package app.experiments

import abtest.ExperimentBuckets
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.io.SectionRequests
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

/**
 * NGL feature flag and experiment bucketing logic.
 */
object NglExperiment {
    /**
     * The eligibility flags default to false, so an experiment stays off until its flag has been
     * written to the global prefs.
     */
    private val isEligible: Boolean
        get() = AppPreferences.getGlobalPrefs().getBoolean("pref_key_eligible_for_ngl_experiment", false)

    private val isEligible486: Boolean
        get() = AppPreferences.getGlobalPrefs().getBoolean("pref_key_eligible_for_ngl_experiment_486", false)

    private val isEligible725: Boolean
        get() = AppPreferences.getGlobalPrefs().getBoolean("pref_key_eligible_for_ngl_experiment_725", false)

    /**
     * @return the raw toggle value, null if it is not set.
     */
    @JvmStatic
    val nglToggle: Boolean?
        get() {
            // The contains check is needed because getBoolean cannot tell an unset key from a
            // stored false; null means that no toggle was chosen.
            return if (AppPreferences.getUserPrefs().contains("pref_key_ngl_toggle")) {
                AppPreferences.getUserPrefs().getBoolean("pref_key_ngl_toggle", false)
            } else null
        }

    /**
     * The three experiment getters differ only in the experiment id, the eligibility flag and the
     * bucket arguments passed to ExperimentBuckets.isInBucket.
     */
    private val isExperiment447Enabled: Boolean
        get() {
            val isFreeOrBasic = !FlipboardManager.instance.isBriefingPlus && !FlipboardManager.instance.isSubscriber
            return (isFreeOrBasic && isEligible) and
                    ExperimentBuckets.isInBucket(447, FlipboardManager.instance.udid, 100, 1, 10)
        }

    private val isExperiment486Enabled: Boolean
        get() {
            val isFreeOrBasic = !FlipboardManager.instance.isBriefingPlus && !FlipboardManager.instance.isSubscriber
            return (isFreeOrBasic && isEligible486) and
                    ExperimentBuckets.isInBucket(486, FlipboardManager.instance.udid, 100, 41, 60)
        }

    private val isExperiment725Enabled: Boolean
        get() {
            val isFreeOrBasic = !FlipboardManager.instance.isBriefingPlus && !FlipboardManager.instance.isSubscriber
            return (isFreeOrBasic && isEligible725) and
                    ExperimentBuckets.isInBucket(725, FlipboardManager.instance.udid, 100, 13, 18)
        }

    /**
     * @param value true/false to set toggle value; null to remove toggle
     */
    @JvmStatic
    fun setNglToggle(value: Boolean?) {
        // The inner apply is Kotlin's scope function, which picks either put or remove on the
        // editor. The outer apply is the SharedPreferences call that saves the edit
        // asynchronously.
        AppPreferences.getUserPrefs().edit()
                .apply {
                    if (value != null) {
                        putBoolean("pref_key_ngl_toggle", value!!)
                    } else {
                        remove("pref_key_ngl_toggle")
                    }
                }
                .apply()
        // Only an explicit true or false refreshes sections and closes screens. Clearing the
        // toggle leaves open screens alone, even if the experiments then give a different result.
        if (value != null) {
            SectionRequests.refresh()
            // Every open SectionActivity is finished, so no section stays on screen with the
            // layout chosen before the change.
            FlipboardActivity.forEachInstance(SectionActivity::class.java) { it: SectionActivity -> finishActivity(it) }
        }
    }

    private fun finishActivity(activity: SectionActivity) {
        activity.finish()
    }

    /** The layout of section boards: flipping pages, or the NGL scrolling feed. */
    enum class BoardType { FLIPPING, NGL }

    /** The board layout that the NGL setting currently calls for. */
    @JvmStatic
    fun currentBoardType(): BoardType = if (isNglEnabled) BoardType.NGL else BoardType.FLIPPING

    /**
     * Java-callable form of isNglEnabled.
     */
    @JvmStatic
    fun isEnabled(): Boolean = isNglEnabled

    val isNglEnabled: Boolean
        get() {
            // The value is copied to a local because nglToggle has a custom getter. This lets the
            // null check smart-cast it and reads the prefs only once.
            val nglToggle = nglToggle
            // An explicitly set toggle overrides the experiments
            return if (nglToggle != null) {
                // For example, a stored false gives FLIPPING even for a device inside an
                // experiment bucket. With no toggle, the checks run in the order opt-out, 447,
                // 486, 725, and || stops at the first true.
                nglToggle
            } else FlipboardManager.instance.isNglOptOut || isExperiment447Enabled || isExperiment486Enabled ||
                    isExperiment725Enabled

        }
}
