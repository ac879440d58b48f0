package sources

import util.ViewUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * The list of the sources chosen for a new board, with a row to add one.
 *
 * @param onSourcesChanged gets the chosen sources after each change
 * @param onCoverClick called when the user wants to add a source (e.g. shows a content picker that
 * gives the chosen section back through [onSectionSelected])
 */
class SourcePicker(
    private val activity: FlipboardActivity,
    private val onSourcesChanged: (List<Section>) -> Unit,
    private val onCoverClick: (SourcePicker) -> Unit,
) {
    private val sources = mutableListOf<Section>()
    private val adapter = SourcesAdapter()

    val view: View = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@SourcePicker.adapter
    }

    fun onSectionSelected(section: Section) {
        if (sources.none { it.remoteId == section.remoteId }) {
            sources.add(section)
            adapter.notifyDataSetChanged()
            onSourcesChanged(sources.toList())
        }
    }

    private inner class SourcesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The first row adds a source, the others are the chosen sources
        override fun getItemCount() = sources.size + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ViewUtils.createTextRowHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val textView = holder.itemView as TextView
            if (position == 0) {
                textView.text = activity.getString(StringRes.add_sources_row_title)
                textView.setOnClickListener { onCoverClick(this@SourcePicker) }
            } else {
                val section = sources[position - 1]
                textView.text = section.displayTitle
                // A tap on a chosen source removes it
                textView.setOnClickListener {
                    sources.remove(section)
                    notifyDataSetChanged()
                    onSourcesChanged(sources.toList())
                }
            }
        }
    }
}
