/*
 * Shows a mixed list of search results (headers, topic tags, magazines, stories, general results,
 * "see more" rows, and loading, blank and footer rows) in a RecyclerView. Each item's integer type
 * picks a view holder in onCreateViewHolder, and onBindViewHolder casts the item to the class that
 * holder expects, so an item's type and its class must agree. The list is replaced or spliced
 * through setItems, appendItems and replaceItemsAt, and each one notifies the RecyclerView of its
 * change. Row clicks go to the constructor callbacks, except story rows, which open the post
 * directly and post reachEndOfList when the last item is bound.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ImageManager
import app.ui.activityFromView
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.CoverUtils
import flipboard.gui.section.SectionItemOpener
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import resources.AttrRes
import app.resources.ColorRes
import resources.DimenRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import util.ColorResolver
import util.StringFormatter
import util.getAttrColor
import util.setTextOrGone
import java.util.Locale

/**
 * seeMoreSearch gets (category, moreResult, adapter position), seeMoreSocial gets (moreResult,
 * adapter position), seeMoreNavigate gets only a category, onItemClicked gets the adapter position
 * and the clicked result, and onSocialMoreItemClicked gets the result's service.
 */
internal class SearchResultsAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * appendItems and replaceItemsAt assign a freshly built list instead of mutating this one, so
     * a list they returned earlier does not change on later updates. setItems keeps the caller's
     * list object itself.
     */
    private var items: List<SearchListItem> = emptyList()

    /**
     * Adds items to the existing set
     * @return The full set of current items
     */
    fun appendItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        // Read before items is reassigned, because itemCount is items.size. With 4 current items
        // and 3 added, the RecyclerView is told of 3 rows inserted at index 4.
        val positionStart = itemCount
        val combinedItems = mutableListOf<SearchListItem>()
        combinedItems.addAll(items)
        combinedItems.addAll(addedItems)
        items = combinedItems
        notifyItemRangeInserted(positionStart, addedItems.size)
        return items
    }

    /**
     * Replaces the single row at position with moreItems. For [A,B,C,D], position 1 and [X,Y]:
     * take(1) gives [A], then X and Y, then takeLast(4-1-1 = 2) gives [C,D], so the result is
     * [A,X,Y,C,D]. position must be in 0 until itemCount; at itemCount the count passed to
     * takeLast is -1, and takeLast throws.
     */
    fun replaceItemsAt(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        val updatedItems = mutableListOf<SearchListItem>()
        updatedItems.addAll(items.take(position))
        updatedItems.addAll(moreItems)
        updatedItems.addAll(items.takeLast(itemCount - position - 1))
        items = updatedItems
        // The removal is reported before the insertion at the same index, so the RecyclerView sees
        // one row leave and moreItems.size rows take its place, matching the spliced list.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    fun setItems(resultItems: List<SearchListItem>) {
        items = resultItems
        // Rebinds every visible row without item animations, because no ranges are reported.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // The item's own type is the view type that onCreateViewHolder switches on.
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts to the class its holder binds, so a mismatched type throws
        // ClassCastException. Loading, blank and footer holders match no branch and are never
        // bound.
        val item = items.get(position)
        when (holder) {
            is HeaderViewHolder -> holder.bind(item as HeaderItem)
            is SeeMoreViewHolder -> holder.bind(item as SeeMoreItem, position)
            is NavMoreViewHolder -> holder.bind(item as SectionHeaderItem)
            is TopicViewHolder -> holder.bind(item as TopicTagItem, position)
            is MagazineViewHolder -> holder.bind(item as TopResultItem, position)
            is StoryViewHolder -> holder.bind(item as FeedPostItem, position)
            is GeneralViewHolder -> holder.bind(item as ResultItem, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            5 -> HeaderViewHolder(parent)
            10 -> LoadingViewHolder(parent)
            9 -> StoryViewHolder(parent)
            0 -> TopicViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            3 -> SeeMoreViewHolder(parent)
            4 -> NavMoreViewHolder(parent)
            6 -> BlankViewHolder(parent)
            8 -> FooterViewHolder(parent)
            // any other view type uses the general result layout
            else -> GeneralViewHolder(parent)
        }
    }

    /**
     * Nested rather than inner because it uses none of the adapter's callbacks. The title is
     * uppercased with the device's default locale, so locale-specific case rules apply.
     */
    private class HeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_header, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(IdRes.search_result_header_title)
        private val separatorView = itemView.findViewById<View>(IdRes.search_result_header_separator)

        fun bind(headerItem: HeaderItem) {
            titleView.text = headerItem.title.uppercase(Locale.getDefault())
            separatorView.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        }
    }

    private inner class TopicViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_topic_tag, parent, false)) {
        /**
         * Null until the first bind, so a click before binding does nothing.
         */
        private var searchResultItem: SearchResultItem? = null
        private var position = 0
        private val topicTagView = itemView.findViewById<TopicTagView>(IdRes.search_result_topic_tag)

        init {
            itemView.setOnClickListener {
                // Reports the holder's adapter position at the moment of the click, not the
                // position given to bind.
                searchResultItem?.let { onItemClicked(adapterPosition, it) }
            }
        }

        fun bind(topicTagItem: TopicTagItem, position: Int) {
            searchResultItem = topicTagItem.item
            this.position = position
            topicTagView.setTopicText(topicTagItem.item.title)
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup):RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_magazine, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(IdRes.search_result_magazine_image_view)
        private val titleView = itemView.findViewById<TextView>(IdRes.search_result_magazine_title_text)
        private val authorView = itemView.findViewById<TextView>(IdRes.search_result_magazine_author_text)
        private val metricsView = itemView.findViewById<TextView>(IdRes.search_result_magazine_metrics_text)

        private var searchResultItem: SearchResultItem? = null
        private var position = 0

        init {
            itemView.setOnClickListener {
                searchResultItem?.let { onItemClicked(adapterPosition, it) }
            }
        }

        /**
         * A recycled holder first shows the magazine placeholder and then the new image once it
         * loads.
         */
        fun bind(magazineItem: TopResultItem, position: Int) {
            val searchResultItem = magazineItem.item
            this.searchResultItem = searchResultItem
            this.position = position
            ImageManager.create(itemView.context)
                    .placeholder(DrawableResourceIds.magazine_placeholder)
                    .load(searchResultItem.imageURL)
                    .into(imageView)
            titleView.text = searchResultItem.title
            // A null or empty author both give null, so the author text is built only when there
            // is a name to format.
            val authorText = searchResultItem.magazineAuthor?.let {
                if (it.isNotEmpty()) StringFormatter.format(itemView.context.getString(StringRes.magazine_author_format), it) else null
            }
            setTextOrGone(authorView, authorText)
            setTextOrGone(metricsView, searchResultItem.metricsDisplay)
        }
    }

    private inner class GeneralViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_general, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(IdRes.search_result_general_image_view)
        private val titleView = itemView.findViewById<UsernameTextView>(IdRes.search_result_general_title_text)
        private val subtitleView = itemView.findViewById<TextView>(IdRes.search_result_general_subtitle_text)

        private var generalItem: ResultItem? = null
        private var position = 0

        init {
            itemView.setOnClickListener {
                generalItem?.let { onItemClicked(adapterPosition, it.item) }
            }
        }

        /**
         * The image size depends on the favicon flag, so the layout params are rewritten on every
         * bind. Otherwise a recycled holder would keep the size used for its previous item.
         */
        fun bind(generalItem: ResultItem, position: Int) {
            this.generalItem = generalItem
            this.position = position
            val searchResultItem = generalItem.item
            val sizeResId = if (searchResultItem.isFavicon) { DimenRes.search_result_favicon_size } else { DimenRes.search_result_image_size }
            val size = itemView.context.resources.getDimensionPixelSize(sizeResId)
            val layoutParams = imageView.layoutParams
            layoutParams.width = size
            layoutParams.height = size
            imageView.layoutParams = layoutParams
            // Without a URL the placeholder is set directly. Otherwise the view would keep
            // whatever image the recycled holder last showed.
            if (searchResultItem.imageURL != null) {
                ImageManager.create(itemView.context)
                        .asBitmap()
                        .placeholder(DrawableResourceIds.search_result_placeholder)
                        .load(searchResultItem.imageURL)
                        .into(imageView)
            } else {
                imageView.setImageResource(DrawableResourceIds.search_result_placeholder)
            }
            titleView.text = searchResultItem.title
            titleView.setVerifiedType(searchResultItem.verifiedType)
            setTextOrGone(subtitleView, searchResultItem.description)
        }
    }

    private inner class SeeMoreViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_more_item, parent, false)) {
        private var moreItem: SeeMoreItem? = null
        private var position = 0
        private val textView = itemView.findViewById<TextView>(IdRes.search_result_more_item_text)

        init {
            itemView.setOnClickListener {
                // Taken at click time and checked against NO_POSITION (-1). A row that is no
                // longer in the adapter, for example one just removed by replaceItemsAt, fires no
                // callback.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                moreItem?.let {
                    // Social rows call seeMoreSocial, and call onSocialMoreItemClicked only when a
                    // service is present. All other rows call seeMoreSearch with their category.
                    if (it.isSocialResult) {
                        seeMoreSocial(it.moreResult, position)
                        it.service?.let { service -> onSocialMoreItemClicked(service) }
                    } else {
                        seeMoreSearch(it.category, it.moreResult, position)
                    }
                }
            }
        }

        fun bind(item: SeeMoreItem, position: Int) {
            moreItem = item
            this.position = position
            // Social rows show their title as is. Other rows wrap the title in the see-more format
            // string, as NavMoreViewHolder does.
            textView.text = if (item.isSocialResult) {
                item.title
            } else {
                StringFormatter.format(itemView.context.resources.getString(StringRes.search_see_more_format), item.title)
            }
        }
    }

    /**
     * Reuses the see-more layout. A click passes only the category, with no position, so nothing
     * in the list is replaced by this row.
     */
    private inner class NavMoreViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_more_item, parent, false)) {
        private var moreItem: SectionHeaderItem? = null
        private val textView = itemView.findViewById<TextView>(IdRes.search_result_more_item_text)

        init {
            itemView.setOnClickListener {
                moreItem?.let {
                    seeMoreNavigate(it.category)
                }
            }
        }

        fun bind(item: SectionHeaderItem) {
            moreItem = item
            textView.text = StringFormatter.format(itemView.context.resources.getString(StringRes.search_see_more_format), item.title)
        }
    }

    private inner class StoryViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_story, parent, false)) {
        private var postItem: PostItem<FeedItem>? = null
        private var section: Section? = null
        private val imageView = itemView.findViewById<FLMediaView>(IdRes.search_result_story_image_view)
        private val titleView = itemView.findViewById<TextView>(IdRes.search_result_story_title_text)
        private val attributionView = itemView.findViewById<TextView>(IdRes.search_result_story_attribution_text)

        init {
            itemView.setOnClickListener {
                val fpi = postItem
                val sec = section
                // The story opens only once bind has set both the post and its section.
                if (fpi != null && sec != null) {
                    SectionItemOpener.open(fpi, sec, 0, activity = itemView.activityFromView(), openInOverlay = false, view = itemView, navFrom = "main_search")
                }
            }
        }

        fun bind(storyItem: FeedPostItem, position: Int) {
            section = storyItem.section
            val fpi = storyItem.postItem
            titleView.text = fpi.title
            // The placeholder is set before any load, so a recycled holder never keeps the
            // previous story's image. Only the first image in the post's list is loaded.
            imageView.setImageResource(DrawableResourceIds.search_result_placeholder)
            fpi.images?.let { images ->
                images.firstOrNull()?.let { image ->
                    ImageManager.create(itemView.context)
                            .load(image)
                            .into(imageView)
                }
            }
            // Assigned before formatText runs, because that call reads postItem?.legacyItem. The
            // section field is likewise set at the top of bind.
            postItem = fpi
            val attributionText =
                CoverUtils.formatText(
                    itemView.context,
                    section,
                    postItem?.legacyItem,
                    itemView.context.getAttrColor(AttrRes.attribution_text_color),
                    true,
                    false,
                    false
                )
            setTextOrGone(attributionView, attributionText)
            // Fires only when the bound row is the last item and that row is a story. With 20
            // items, binding position 19 triggers it, but a footer or loading row at the end does
            // not. Posting to the view's queue runs the callback after the current bind and layout
            // pass, since the RecyclerView rejects adapter changes during layout. Rebinding that
            // row fires the callback again.
            if (position == items.size - 1) {
                itemView.post { reachEndOfList() }
            }
        }
    }

    /**
     * Inflates a fixed layout and is never bound, so recycling leaves it unchanged.
     */
    private class BlankViewHolder(parent: ViewGroup):
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_blank, parent, false))

    private class LoadingViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_loading, parent, false)) {
        /**
         * The spinner is tinted and shown once, when the holder is created. onBindViewHolder skips
         * this holder, so it is never refreshed.
         */
        init {
            val spinner = itemView.findViewById<FLBusyView>(IdRes.search_result_loading_spinner)
            spinner.indeterminateDrawable.colorFilter = ColorResolver.resolveColorFilter(parent.context, ColorRes.loading_spinner_color)
            spinner.visibility = View.VISIBLE
        }
    }

    /**
     * Like BlankViewHolder, this holds a static layout with no data or click handling.
     */
    private class FooterViewHolder(parent: ViewGroup):
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_footer, parent, false))
}
