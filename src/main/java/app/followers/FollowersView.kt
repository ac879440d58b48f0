/*
 * Builds a header with the author name above a list of a profile's followers, fetched from the
 * server one page at a time. The first page is requested as soon as the view is built. After that,
 * the adapter asks for the next page whenever the last row is bound, using the page key the
 * previous response returned. Responses are handled on the main thread, where new rows are
 * appended to the shared followers list and the whole list is redrawn.
 */
package app.followers

import util.ViewUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import util.observeOnMain
import util.subscribeOnIo

/**
 * The list of the followers of a profile ([userId], named [authorName]), loaded page by page as it
 * is scrolled; a tap on a follower opens their profile.
 */
class FollowersView(
    private val activity: FlipboardActivity,
    private val userId: String,
    private val authorName: String?,
) {
    /**
     * Grows only by appending each page; the adapter reads it for both the row count and the rows.
     */
    private val followers = mutableListOf<FeedSectionLink>()
    private val adapter = FollowersAdapter()

    // The key of the next page; null once the last page is loaded
    private var nextPageKey: String? = null
    /**
     * Set while a request is in flight, so that rebinding the last row does not start a second
     * request for the same page.
     */
    private var loading = false

    fun build(): View {
        // 16dp in pixels, e.g. 32 px on a screen of density 2.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val header = TextView(activity).apply {
            text = authorName
            setPadding(padding, padding, padding, padding)
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@FollowersView.adapter
        }
        loadPage(null)
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun loadPage(pageKey: String?) {
        loading = true
        FlipboardManager.instance.flapClient.client.getFollowers(userId, pageKey)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { result ->
                result.items?.let { followers.addAll(it) }
                // A null key from the server ends paging, since the adapter only loads more while
                // the key is set.
                nextPageKey = result.pageKey
                adapter.notifyDataSetChanged()
            }
            .doFinally { loading = false }
            .subscribe(EditionChangedEvent())
    }

    private inner class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = followers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ViewUtils.createTextRowHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val follower = followers[position]
            val textView = holder.itemView as TextView
            textView.text = follower.title
            textView.setOnClickListener { SectionLinkRouter.createFromLink(follower).navigate(activity, "followers") }
            // The last row asks for the next page
            val pageKey = nextPageKey
            if (position == followers.size - 1 && pageKey != null && !loading) {
                loadPage(pageKey)
            }
        }
    }
}
