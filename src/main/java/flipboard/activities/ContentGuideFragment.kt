/*
 * Shows a ProfileLayout as the fragment's whole view and rebinds it on every trackResume call,
 * whatever the flag, with the flipboard_nav_from argument or simple_content_guide when absent.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.board.ProfileLayout

class ContentGuideFragment : VisibilityTrackingFragment() {
  private var contentView: ProfileLayout? = null

  override fun trackResume(resume: Boolean) {
    super.trackResume(resume)
    // The local copy lets the null check smart-cast the mutable field, which onDestroyView clears.
    val contentView = contentView
    if (contentView != null) {
      contentView.bind(null, arguments?.getString("flipboard_nav_from") ?: "simple_content_guide" /* navFrom */)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileLayout {
    val context = inflater.context
    return ProfileLayout(context).also { contentView = it }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    contentView = null
  }
}
