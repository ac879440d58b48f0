/*
 * Pairs a preroll reason with an optional, settable ad tag URI.
 */
package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

data class PrerollInfo(val reason: UsageEvent.PrerollReason, var adTagUri: Uri? = null)
