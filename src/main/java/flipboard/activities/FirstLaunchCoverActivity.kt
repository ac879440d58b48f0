/*
 * Defines an activity whose onCreate, onResume and onDestroy are external, so their bodies are not
 * written in Kotlin. The Kotlin side supplies a FirstLaunchCoverViewModel scoped to this activity.
 * It also chooses the usage-event category lazily: branch_firstlaunch when the view model reports
 * Branch as initialized, and firstlaunch otherwise.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import np.dcc.protect.EntryPoint
import util.BranchSupport

class FirstLaunchCoverActivity : FirstLaunchCoverActivityBase() {
    private val viewModel by viewModels<FirstLaunchCoverViewModel>()
    /**
     * Evaluated once on first read, so the category stays fixed even if the repository initializes
     * later.
     */
    private val eventCategory by lazy {
        if (viewModel.isBranchEnabled) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }
    private var pendingUrl: String? = null
    private var pendingTitle: String? = null

    // The following members are implemented in native code.
    external override fun onCreate(savedInstanceState: Bundle?)

    private external fun L0()

    external fun V(): String

    private external fun J0(): UsageEvent.EventCategory

    private external fun K0(): FirstLaunchCoverViewModel

    external override fun onResume()

    external override fun onDestroy()

    companion object {
        // Runs once when the class initializes, before any of its external members can be called.
        init {
            EntryPoint.stub(20)
        }

        @JvmStatic
        external private fun M0(
            activity: FirstLaunchCoverActivity,
            view: View
        )

        @JvmStatic
        external private fun N0(
            activity: FirstLaunchCoverActivity,
            result: BranchSupport.BranchResult
        ): Boolean

        @JvmStatic
        external private fun O0(result: BranchSupport.BranchResult)

        @JvmStatic
        external private fun P0(
            requestId: Long,
            activity: FirstLaunchCoverActivity,
            response: LengthenURLResponse
        )

        @JvmStatic
        external private fun Q0(e: Throwable)
    }
}
