package flipboard.activities

import android.content.Intent

internal class FinishOtherSections(private val intent: Intent, private val activity: FlipboardLocalTvActivity) : () -> Unit {
    override fun invoke() {
        // Finish every other open instance of this activity, then clear the request
        FlipboardActivity.forEachInstance(FlipboardLocalTvActivity::class.java) { other: FlipboardLocalTvActivity ->
            if (other != activity) {
                other.finish()
            }
        }
        // Removing the extra keeps a later onStart from finishing the other instances again.
        intent.removeExtra("should_finish_other_section_activities")
    }
}
