/*
 * Builds a rounded bubble once, at construction, holding a message and an optional button inside a
 * PopupWindow, and shows it as a drop-down from the anchor. The secondary constructors map a
 * server orientation name or a nullable colour onto the primary one. show skips anchors not
 * attached to a window and may schedule a dismissal. Any dismissal of the window reaches onDismiss
 * through its dismiss listener.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A tooltip bubble pointing at [anchorView]: a title and/or a message, and optionally a button.
 * It shows below (or beside, for [Orientation.HORIZONTAL]) the anchor.
 */
class ReaderPopup(
    private val context: Context,
    private val anchorView: View,
    private val orientation: Orientation = Orientation.VERTICAL,
    private val autoDismiss: Boolean = false,
    backgroundColor: Int = Color.TRANSPARENT,
    title: Int = 0,
    private val userComms: Boolean = false,
    private val onDismiss: (() -> Unit)? = null,
    text: CharSequence? = null,
    buttonText: CharSequence? = null,
    isHint: Boolean = false,
    private val onButtonClick: (() -> Unit)? = null,
    messageResId: Int = 0,
    isCancelable: Boolean = true,
) {
    enum class Orientation {
        VERTICAL,
        HORIZONTAL;

        /**
         * Matching ignores case, so "Horizontal" gives HORIZONTAL.
         */
        companion object {
            /** The orientation named by the server, vertical by default. */
            fun fromName(name: String?): Orientation =
                values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: VERTICAL
        }
    }

    /**
     * Takes a server's orientation name; auto dismissal, title, dismiss callback and cancelability
     * keep the primary constructor's defaults.
     */
    constructor(
        context: Context,
        anchorView: View,
        orientation: String?,
        backgroundColor: Int = Color.TRANSPARENT,
        text: CharSequence? = null,
        buttonText: CharSequence? = null,
        isHint: Boolean = false,
        onButtonClick: (() -> Unit)? = null,
    ) : this(
        context, anchorView, Orientation.fromName(orientation), backgroundColor = backgroundColor, text = text,
        buttonText = buttonText, isHint = isHint, onButtonClick = onButtonClick
    )

    /** A tooltip with the [title] string, or [text], that calls [onDismiss] once dismissed. */
    constructor(
        context: Context,
        anchorView: View,
        orientation: Orientation,
        autoDismiss: Boolean,
        backgroundColor: Int?,
        title: Int,
        text: CharSequence?,
        userComms: Boolean,
        buttonText: CharSequence?,
        onDismiss: (() -> Unit)?,
    ) : this(
        context, anchorView, orientation, autoDismiss, backgroundColor ?: Color.TRANSPARENT, title, userComms, onDismiss,
        text, buttonText
    )

    /**
     * Built in init and never replaced, so later setters change this same window.
     */
    private val popupWindow: PopupWindow
    /**
     * Read at tap time by the content's click listener, so it can be set after construction.
     */
    private var dismissOnTap = false

    init {
        val padding = dp(12)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                // Transparent means no colour was given: hints then get dark grey and other
                // bubbles get black.
                setColor(if (backgroundColor == Color.TRANSPARENT) if (isHint) Color.DKGRAY else Color.BLACK else backgroundColor)
            }
        }
        // Explicit text wins over the title resource, which wins over messageResId. With none of
        // them, no text view is added.
        val message = text ?: if (title != 0) context.getString(title) else if (messageResId != 0) context.getString(messageResId) else null
        if (message != null) {
            content.addView(TextView(context).apply {
                this.text = message
                setTextColor(Color.WHITE)
            })
        }
        if (!buttonText.isNullOrEmpty()) {
            content.addView(Button(context).apply {
                this.text = buttonText
                setOnClickListener {
                    onButtonClick?.invoke()
                    // The callback runs before the dismissal, and the dismissal then fires
                    // onDismiss as well.
                    dismiss()
                }
            })
        }
        content.setOnClickListener { if (dismissOnTap) dismiss() }
        // The fourth argument makes the window focusable when it is cancelable, so it takes focus
        // and the back key can close it.
        popupWindow = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, isCancelable).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = isCancelable
            setOnDismissListener { onDismiss?.invoke() }
        }
    }

    fun setOutsideTouchable(touchable: Boolean) {
        popupWindow.isOutsideTouchable = touchable
    }

    /** Whether touching outside the popup dismisses it. */
    fun setTouchDismissible(dismissible: Boolean) {
        // Focus is set together with outside touch here, unlike in setOutsideTouchable.
        popupWindow.isFocusable = dismissible
        popupWindow.isOutsideTouchable = dismissible
    }

    fun setDismissOnTouchOutside(dismiss: Boolean) = setTouchDismissible(dismiss)

    /** Whether a tap on the popup dismisses it. */
    fun setDismissOnTap(dismiss: Boolean) {
        dismissOnTap = dismiss
    }

    fun show() {
        // An anchor without a window token is not attached, and a popup cannot be shown from it.
        if (anchorView.windowToken == null) return
        if (orientation == Orientation.HORIZONTAL) {
            // The offsets move the popup right by the anchor's width and up by its height. A
            // 100x40 anchor puts the popup's top-left at the anchor's top-right.
            popupWindow.showAsDropDown(anchorView, anchorView.width, -anchorView.height, Gravity.START)
        } else {
            popupWindow.showAsDropDown(anchorView)
        }
        if (autoDismiss) {
            // After 5 s the popup dismisses itself; dismiss ignores a window that is already
            // closed.
            anchorView.postDelayed({ dismiss() }, AUTO_DISMISS_DELAY_MS)
        }
    }

    fun dismiss() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    /**
     * Converts dp to pixels with the screen density: 12 dp at density 2 is 24 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    private companion object {
        const val AUTO_DISMISS_DELAY_MS = 5000L
    }
}
