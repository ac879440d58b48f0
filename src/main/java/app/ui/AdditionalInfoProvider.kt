package app.ui

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

/**
 * Adds what a crash report needs besides the stack trace: the app version, the install and the user.
 * A crash that is about to be sent also ends the reader's run without crashes ([UserEngagement]).
 */
class AdditionalInfoProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val flipboard = FlipboardManager.instance
        val info = "version=${flipboard.versionName()}\nudid=${flipboard.udid}\nuid=${flipboard.user.uid}"
        return listOf(ErrorAttachmentLog.attachmentWithText(info, "info.txt"))
    }

    override fun onBeforeSending(report: ErrorReport) {
        UserEngagement.recordCrash()
    }
}
