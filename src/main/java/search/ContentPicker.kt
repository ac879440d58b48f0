/*
 * Shows a one-line search field above a list of results and hands the section the user taps to
 * onSectionSelected. Each edit of the field goes through search, and so does the initial query
 * once when the view is built. Search trims the text, records it in latestQuery and asks the flap
 * client for matching sections on the io scheduler. Results come back on the main thread, are
 * flattened across categories and stored in results, which the inner adapter reads for its rows.
 * Responses to an older query are dropped, so only the latest text's results are listed.
 */
package search

import util.ViewUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.observeOnMain
import util.subscribeOnIo

/**
 * A search field and its results, from which the user picks a section.
 *
 * @param initialQuery the query searched first, if any
 * @param sectionsOnly only results that are sections (not items) are listed
 */
class ContentPicker(
    private val activity: FlipboardActivity,
    private val initialQuery: String?,
    private val sectionsOnly: Boolean,
    private val onSectionSelected: (Section) -> Unit,
) {
    private var results: List<SearchResultItem> = emptyList()
    private var latestQuery: String? = null
    private val adapter = ResultsAdapter()

    fun build(): View {
        val searchField = EditText(activity).apply {
            setSingleLine(true)
            setText(initialQuery)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) = search(s.toString())
            })
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@ContentPicker.adapter
        }
        // setText ran before the watcher was attached, so the initial query is searched here
        // explicitly.
        initialQuery?.let { search(it) }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 lets the list take all the height the field leaves.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun search(query: String) {
        val trimmed = query.trim()
        // Set before the request so that a slower response to an earlier query is ignored in
        // doOnNext, for example a response for "ca" that arrives after "cat" was typed.
        latestQuery = trimmed
        // Blank input clears the list without a request.
        if (trimmed.isEmpty()) {
            showResults(emptyList())
            return
        }
        FlipboardManager.instance.flapClient.searchSections(trimmed)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { categories ->
                if (trimmed != latestQuery) return@doOnNext
                val items = categories.flatMap { it.searchResultItems }
                // In sections-only mode, items lacking a remote id or feed type are left out,
                // since a tap needs the id.
                showResults(if (sectionsOnly) items.filter { it.remoteid != null && it.feedType != null } else items)
            }
            .subscribe(EditionChangedEvent())
    }

    private fun showResults(items: List<SearchResultItem>) {
        results = items
        adapter.notifyDataSetChanged()
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = results.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ViewUtils.createTextRowHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = results[position]
            (holder.itemView as TextView).text = item.title
            holder.itemView.setOnClickListener {
                // Rows without a remote id do nothing when tapped.
                val remoteId = item.remoteid?.toString() ?: return@setOnClickListener
                onSectionSelected(FlipboardManager.instance.user.createSection(remoteId, item.feedType, item.title, item.service, null, false))
            }
        }
    }
}
