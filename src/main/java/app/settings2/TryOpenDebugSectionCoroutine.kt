package app.settings2

import flipboard.service.FlipboardManager
import kotlinx.coroutines.CoroutineScope
import app.dialogs.ProgressDialog

/**
 * Fetch a Jira issue given its key and look through its attachments for the instructions
 * for opening a specific section or tab. Shows a toast message on failure; the dialog is
 * dismissed here when no section attachment is found or when fetching or opening throws.
 */
internal class TryOpenDebugSectionCoroutine(
    private val input: String,
    private val fragment: InternalToolsFragment,
    private val dialog: ProgressDialog,
    private val mockHomeCarousel: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Only the first attachment named exactly selectedSection.json is used; a missing
            // attachment list counts as not found.
            val jsonUrl = FlipboardManager.instance.jiraManager.issueFetcher.fetchIssue(input)
                .fields.attachments?.find { it.filename == "selectedSection.json" }?.jsonUrl

            if (jsonUrl != null) {
                // This path does not dismiss the dialog; only the other two paths do.
                fragment.tryOpenDebugSectionWithJsonUrl(jsonUrl, input, dialog, mockHomeCarousel)
            } else {
                fragment.showToastOnMainThread("Error retrieving selected section from given issue")
                dialog.dismiss()
            }
        } catch (e: Throwable) {
            // Any Throwable, including cancellation, ends with a toast and a dismissed dialog.
            fragment.showToastOnMainThread(e.message)
            dialog.dismiss()
        }
    }
}
