/*
 * Reports Branch deep link attribution. setBranchProperties marks the launch source as
 * branch_deep_link and stores the link URL on FlipboardManager. It then submits an enter event
 * with the URL, the section id and whether the user is new or existing.
 */
package app.ui

import com.flipboard.branch.BranchProperties
import com.flipboard.branch.BranchHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Helper to Handle Branch attribution.
 */
object BranchDeepLinkHandler : BranchHelper {
    override fun setBranchProperties(branchProperties: BranchProperties) {
        val mgr = FlipboardManager.instance
        mgr.setLaunchSource(deepLink)
        mgr.setDeepLinkUrl(branchProperties.url)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).run {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
            set(
                UsageEvent.CommonEventData.method,
                if (!UserStatus.isExistingUser()) {
                    UsageEvent.MethodEventData.new_user
                } else {
                    UsageEvent.MethodEventData.existing_user
                }
            )
            set(UsageEvent.CommonEventData.url, branchProperties.url)
            set(UsageEvent.CommonEventData.section_id, branchProperties.sectionId)
            submit()
        }
    }

    /**
     * Serves both as the launch source set above and as the overridden BranchHelper value.
     */
    override val deepLink = "branch_deep_link"
}
