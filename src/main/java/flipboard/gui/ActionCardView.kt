/*
 * Builds a card that inflates its own title, description and two IconButton children and exposes
 * them as properties, so callers fill in text and actions after construction.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import resources.R

/**
 * A card with a title, a description and up to two action buttons.
 */
class ActionCardView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ConstraintLayout(context, attrs, defStyleAttr, R.style.HoneyNoAppBarTheme) {

    /**
     * The shorter constructors end at the primary one, using null attributes and 0 as defStyleAttr
     * when these are omitted.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * These ids must exist in action_card_content, which init inflates into this view.
     */
    val titleTextView by bindView<TextView>(R.id.action_card_title)
    val descriptionTextView by bindView<TextView>(R.id.action_card_description)
    val actionButtonPrimary by bindView<IconButton>(R.id.action_card_button_primary)
    val actionButtonSecondary by bindView<IconButton>(R.id.action_card_button_secondary)

    init {
        // Passing this as root attaches the layout's children directly to the card.
        LayoutInflater.from(context).inflate(R.layout.action_card_content, this)
    }

}
