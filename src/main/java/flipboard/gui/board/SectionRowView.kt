/*
 * Inflates its row layout into itself and exposes the row's child views for a view holder to bind.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import resources.R

/**
 * A section's row in the edit-home sheet: image, title, personalize button, remove button and
 * reorder handle.
 */
class SectionRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Must run before the property initializers below, since each looks its view up in the
     * inflated layout; Kotlin runs init blocks and property initializers in declaration order.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.section_row_view, this)
    }

    val itemImageView: ImageView = findViewById(R.id.section_row_image)
    val titleTextView: TextView = findViewById(R.id.section_row_title)
    val titleIconView: View = findViewById(R.id.section_row_title_icon)
    val personalizeButton: View = findViewById(R.id.section_row_personalize)
    val removeButton: ImageView = findViewById(R.id.section_row_remove)
    val reorderHandleView: View = findViewById(R.id.section_row_reorder_handle)
}
