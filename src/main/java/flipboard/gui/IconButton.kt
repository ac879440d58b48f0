/*
 * The text saved at the first showLoading doubles as the loading flag. hideLoading puts that text
 * back, clears the flag and takes clicks again. Every other progress and loading method forwards
 * to one of these two.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat

/**
 * A text button that can show a loading message while an action is in progress.
 */
class IconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var textBeforeLoading: CharSequence? = null

    val isLoading: Boolean
        get() = textBeforeLoading != null

    /** Shows [loadingText] (or keeps the current text) and stops taking clicks until [hideLoading]. */
    fun showLoading(loadingText: CharSequence?) {
        // On repeated calls the first saved text is kept, so hideLoading restores the text from
        // before loading rather than an earlier loading message.
        if (textBeforeLoading == null) {
            textBeforeLoading = text
        }
        if (loadingText != null) {
            text = loadingText
        }
        isClickable = false
    }

    fun hideLoading() {
        // When not loading there is nothing saved, and the text stays as it is.
        textBeforeLoading?.let { text = it }
        textBeforeLoading = null
        isClickable = true
    }

    fun showProgress(loadingText: CharSequence?) = showLoading(loadingText)

    fun startProgress(loadingText: CharSequence?) = showLoading(loadingText)

    fun hideProgress() = hideLoading()

    fun startLoading(loadingText: CharSequence?) = showLoading(loadingText)

    fun stopLoading() = hideLoading()

    fun stopProgress() = hideLoading()

    fun setBackgroundTintColor(color: Int) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }
}
