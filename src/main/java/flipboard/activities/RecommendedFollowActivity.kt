/*
 * Offers the user who shared the stored Branch link as a profile to follow, then moves on to the
 * next onboarding step. Link data is read once in onCreate and reaches the follow action through
 * the click listener, so a follow always uses the data that was shown. Both buttons end in
 * AnalyticsTracker.proceed.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import analytics.AnalyticsTracker
import com.flipboard.branch.BranchProperties
import com.flipboard.branch.BranchRepository
import flipboard.service.FlipboardManager
import resources.R

/**
 * The onboarding step after the topics were picked from a link that someone shared: offers to follow
 * the sharer, then goes on with the onboarding.
 */
class RecommendedFollowActivity : RecommendedFollowInjectableActivity() {

    override val viewModel: RecommendedFollowViewModel by lazy {
        ViewModelProvider(this).get(RecommendedFollowViewModel::class.java)
    }

    /**
     * Returning the lazy instance means every caller of createViewModel shares one view model
     * instead of getting a new one.
     */
    override fun createViewModel(): RecommendedFollowViewModel = viewModel

    override val screenName: String get() = "recommended_follow"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommended_follow)
        // This may be null when no link data is stored; the name view then gets null text.
        val branchData = viewModel.getBranchLinkData(this)
        findViewById<TextView>(R.id.recommended_follow_name).text = branchData?.userName
        // With no link data nothing is followed, but the step still proceeds.
        findViewById<View>(R.id.recommended_follow_button).setOnClickListener {
            branchData?.let { viewModel.followSharer(it) }
            AnalyticsTracker.proceed(this)
        }
        findViewById<View>(R.id.recommended_follow_skip).setOnClickListener { AnalyticsTracker.proceed(this) }
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, RecommendedFollowActivity::class.java))
        }
    }
}

class RecommendedFollowViewModel(private val branchRepository: BranchRepository) : ActivityViewModel() {

    fun getBranchLinkData(context: Context): BranchProperties? = branchRepository.getStoredBranchProperties(context)

    /** Follows the profile of the user who shared the link. */
    fun followSharer(branchData: BranchProperties) {
        val user = FlipboardManager.instance.user
        // The sharer's section is built from the link's section id, name and image with the
        // "profile" type and "flipboard" service, then followed with "firstlaunch" as its origin.
        user.followSection(user.createSection(branchData.userFromSectionId, "profile", branchData.userName, "flipboard", branchData.fromUserImage, false), true, true, "firstlaunch")
    }
}
