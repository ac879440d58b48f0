/*
 * A header for the view history with back, a title, search and clear buttons, above a search field
 * that starts hidden. The search button flips the searchMode flag through setSearchMode, which
 * shows or hides the field. While the flag is on, each edit hands the field's text to the search
 * callback. Turning it off clears the field and hands that callback null, and only then reports
 * the mode change. Each callback is a single slot that its setter replaces.
 */
package app.viewhistory

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.StringRes

/**
 * The view history's header: back, the title, search and clear. Search shows a field whose text is
 * handed to the search callback as it changes; leaving search hands it null.
 */
class SearchHeaderView(context: Context) : LinearLayout(context) {
    /**
     * Public, so the owner sets the title text and the clear button's click handler.
     */
    val titleView = TextView(context)
    val clearButton = Button(context).apply { setText(StringRes.clear_history_button) }
    private val backButton = Button(context).apply { text = "<" }
    private val searchButton = Button(context).apply { text = "Search" }
    private val searchField = EditText(context).apply {
        setHint(StringRes.search_history_hint)
        visibility = View.GONE
    }
    private var onSearchTextChanged: (String?) -> Unit = {}
    private var onSearchModeToggled: (Boolean) -> Unit = {}
    private var searchMode = false

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            addView(backButton)
            // Zero width with weight 1 lets the title take whatever width the buttons leave.
            addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(searchButton)
            addView(clearButton)
        })
        addView(searchField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        searchButton.setOnClickListener { setSearchMode(!searchMode) }
        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Edits made while search is off, such as the clear in setSearchMode, are not
                // forwarded.
                if (searchMode) onSearchTextChanged(s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    private fun setSearchMode(enabled: Boolean) {
        // The flag drops before the field is cleared, so the watcher ignores that clear and the
        // callback gets exactly one null.
        searchMode = enabled
        searchField.visibility = if (enabled) View.VISIBLE else View.GONE
        if (!enabled) {
            searchField.text = null
            onSearchTextChanged(null)
        }
        onSearchModeToggled(enabled)
    }

    fun setOnClickBack(onBack: () -> Unit) = backButton.setOnClickListener { onBack() }

    fun setSearchTextChangedCallback(callback: (String?) -> Unit) {
        onSearchTextChanged = callback
    }

    fun setSearchModeToggled(callback: (Boolean) -> Unit) {
        onSearchModeToggled = callback
    }

    fun isInSearchMode(): Boolean = searchMode
}
