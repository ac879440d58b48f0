package deeplink

import android.net.Uri

/** A deep link the app was opened with through Branch: [uri] is where it leads inside the app. */
interface BranchDeepLink {
    val uri: Uri
}
