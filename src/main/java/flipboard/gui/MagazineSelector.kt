package flipboard.gui

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager

/**
 * A row of tiles, one for each of the user's magazines but the one of [sectionId] (where the item already is);
 * a tapped tile's magazine goes to [onSelected].
 */
class MagazineSelector(
    private val activity: FlipboardActivity,
    private val sectionId: String?,
    private val onSelected: (Magazine) -> Unit,
) {
    fun createView(): View {
        val row = LinearLayout(activity)
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        FlipboardManager.instance.user.magazines().filter { it.remoteid != sectionId }.forEach { magazine ->
            row.addView(TextView(activity).apply {
                text = magazine.title
                setPadding(padding, padding, padding, padding)
                setOnClickListener { onSelected(magazine) }
            })
        }
        return HorizontalScrollView(activity).apply { addView(row) }
    }
}
