/*
 * Builds the section switcher's header entirely in code: a title row (close button, title, options
 * button), a header row (image plus text) and a description, stacked vertically inside a 16dp
 * padding. The init block adds the child views once; after that the setters change only text,
 * listeners and visibility, so callers may call them in any order and more than once. The header
 * row and the description start hidden and appear only when setHeader or setDescription is given
 * something to show.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Image
import flipboard.service.Section
import app.ui.ImageManager

/**
 * The top of the section switcher: the section's title with a close and an options button, an optional image
 * with a line of text (the owner, or a large profile image) and the section's description.
 */
class SectionContentGuideHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class Style { HIDDEN, SMALL_INLINE, LARGE_TOP }

    /**
     * Converts dp to pixels for the padding and the image sizes; at density 2.0, 16dp of padding
     * becomes 32px.
     */
    private val density = resources.displayMetrics.density
    private val titleRow = LinearLayout(context)
    private val closeButton = TextView(context).apply { text = "\u2715" }
    private val titleView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f) }
    private val optionsButton = TextView(context).apply { text = "\u22ee" }
    private val headerRow = LinearLayout(context)
    private val headerImage = ImageView(context)
    private val headerText = TextView(context)
    private val descriptionView = TextView(context)

    init {
        orientation = VERTICAL
        val padding = (16 * density).toInt()
        setPadding(padding, padding, padding, padding)
        titleRow.addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // A width of 0 with weight 1 gives the title all the room left between the two buttons, so
        // a long title cannot push the options button off the row.
        titleRow.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = padding })
        titleRow.addView(optionsButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        headerRow.addView(headerImage)
        // The gap between image and text is half the padding: 8dp, or 16px at density 2.0.
        headerRow.addView(headerText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = padding / 2 })
        addView(titleRow)
        addView(headerRow)
        addView(descriptionView)
        // Both stay hidden until setHeader or setDescription has content for them.
        headerRow.visibility = View.GONE
        descriptionView.visibility = View.GONE
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setOnDismiss(section: Section, onDismiss: () -> Unit) {
        // Accessibility services read the section's title as the close button's description.
        closeButton.contentDescription = section.getTitle()
        closeButton.setOnClickListener { onDismiss() }
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnOptionsClick(onClick: (View) -> Unit) {
        optionsButton.setOnClickListener { onClick(it) }
    }

    /** Shows [image] and [text] as [style] sets: beside each other, the image large above the text, or nothing. */
    fun setHeader(style: Style, image: Image? = null, text: String? = null) {
        // HIDDEN hides the whole row, but the size, orientation, image and text below are still
        // applied, so a later visible style shows them at once.
        headerRow.visibility = if (style == Style.HIDDEN) View.GONE else View.VISIBLE
        headerRow.orientation = if (style == Style.LARGE_TOP) VERTICAL else HORIZONTAL
        // LARGE_TOP gives a 72dp image and every other style 24dp; at density 3.0 that is 216px or
        // 72px square.
        val size = ((if (style == Style.LARGE_TOP) 72 else 24) * density).toInt()
        // New layout params are set on each call, so switching the style resizes the image.
        headerImage.layoutParams = LayoutParams(size, size)
        headerImage.visibility = if (image == null) View.GONE else View.VISIBLE
        // With a null image the view is only hidden and nothing is loaded into it.
        if (image != null) ImageManager.with(context).load(image).circle().into(headerImage)
        headerText.text = text
        // Null or empty text hides the text, so a header can be just the image.
        headerText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The header of a profile: its avatar and [text]. */
    fun setProfileHeader(style: Style, image: Image?, text: String) = setHeader(style, image, text)

    fun setDescription(description: String?) {
        descriptionView.text = description
        // Null or empty descriptions hide the view rather than leaving a blank line.
        descriptionView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
