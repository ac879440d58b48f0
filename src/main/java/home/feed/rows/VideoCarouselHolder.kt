/*
 * Shows a row's videos as a horizontal list in a RecyclerView that is itself the row's view. bind
 * copies the row item's videos into the shared videos list and notifies the inner adapter, which
 * counts and binds VideoCarouselItemHolders from that list. The holder's viewType picks both the
 * edge spacing and the item layout the adapter inflates. Taps on a video go to the EventHandler
 * with the sectionId saved by the latest bind.
 */
package home.feed.rows

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.VideoItem
import resources.DimenRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.ui.ImageManager
import app.ui.formatTimestamp
import util.ViewUtils

internal class VideoCarouselHolder(
    parent: ViewGroup,
    private val eventHandler: EventHandler,
    private val viewType: ViewType,
    recyclerView: RecyclerView = RecyclerView(parent.context)
) : ViewHolderBase(recyclerView) {

    /**
     * Read from resources on first use and cached. ITEM_CAROUSEL_LARGE uses the large edge spacing
     * dimension, and every other view type uses the small one.
     */
    private val itemWidthLazy: Lazy<Int> = lazy {
        itemView.context.resources.getDimensionPixelSize(
            if (viewType == ViewType.ITEM_CAROUSEL_LARGE) DimenRes.carouselLargeEdgeSpacing else DimenRes.carouselSmallEdgeSpacing
        )
    }

    private lateinit var sectionId: String
    private val adapter = VideoCarouselAdapter()
    /**
     * Read by the adapter and by the item decoration. Each bind refills it in place, so both keep
     * working from the same list.
     */
    private val videos = mutableListOf<VideoItem<FeedItem>>()

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        // Adds spacing before the first and after the last carousel item
        recyclerView.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // The first item gets the value as left space and the last item as right
                    // space; items in between get no offset.
                    val position = parent.getChildAdapterPosition(view)
                    if (position == 0) {
                        outRect.set(computeItemWidth(), 0, 0, 0)
                    } else if (position == videos.lastIndex) {
                        outRect.set(0, 0, computeItemWidth(), 0)
                    }
                }
            }
        )
    }

    private fun computeItemWidth(): Int {
        return itemWidthLazy.value
    }

    override fun bind(item: RowItemBase) {
        item as SimplePackageItem
        videos.clear()
        videos.addAll(item.videos)
        // The list is changed in place, so the adapter learns of the new contents only through
        // this call.
        adapter.notifyDataSetChanged()
        // The click handler reads sectionId at tap time, so it reports the section of the latest
        // bind.
        sectionId = item.sectionId
    }

    /**
     * Only the two carousel view types have a layout; any other type throws
     * IllegalArgumentException.
     */
    fun inflateItemView(viewType: ViewType, parent: ViewGroup): VideoCarouselItemHolder {
        val layoutId = when (viewType) {
            ViewType.ITEM_CAROUSEL_LARGE -> LayoutRes.videoCarouselLargeItem
            ViewType.ITEM_CAROUSEL_SMALL -> LayoutRes.videoCarouselSmallItem
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
        val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return VideoCarouselItemHolder(itemView)
    }

    inner class VideoCarouselAdapter : RecyclerView.Adapter<VideoCarouselItemHolder>() {

        override fun onBindViewHolder(holder: VideoCarouselItemHolder, position: Int) {
            holder.bindItem(videos[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoCarouselItemHolder {
            // getItemViewType returns the ordinal of this holder's viewType, so indexing values()
            // turns it back into the enum; for example, the ordinal of ITEM_CAROUSEL_SMALL leads
            // to the small item layout.
            val viewTypeRes = ViewType.values()[viewType]
            return when (viewTypeRes) {
                ViewType.ITEM_CAROUSEL_LARGE, ViewType.ITEM_CAROUSEL_SMALL -> inflateItemView(viewTypeRes, parent)
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }

        override fun getItemCount(): Int = videos.size

        /**
         * Every item in one carousel has the same view type, taken from the outer holder.
         */
        override fun getItemViewType(position: Int) = viewType.ordinal
    }

    inner class VideoCarouselItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: FLMediaView = itemView.findViewById(IdRes.carouselImage)
        private val titleView: TextView = itemView.findViewById(IdRes.carouselTitle)
        private val durationView: TextView = itemView.findViewById(IdRes.carouselDuration)
        private val publisherView: TextView = itemView.findViewById(IdRes.carouselPublisher)

        /**
         * These are nullable because findViewById returns null when the inflated item layout lacks
         * these views, and bindItem skips them in that case.
         */
        private val avatarView: FLMediaView? = itemView.findViewById(IdRes.carouselAvatar)
        private val dateView: TextView? = itemView.findViewById(IdRes.carouselDate)

        private lateinit var videoItem: VideoItem<FeedItem>

        init {
            itemView.setOnClickListener(::onItemClicked)
        }

        private fun onItemClicked(view: View) {
            eventHandler.onVideoClicked(videoItem, sectionId, view)
        }

        fun bindItem(item: VideoItem<FeedItem>) {
            videoItem = item
            val context = itemView.context
            ImageManager.create(context).load(item.image).into(imageView)
            titleView.text = item.title
            publisherView.text = item.authorSectionLink?.title
            // DateUtils.formatElapsedTime takes seconds, so duration is treated as seconds. When
            // there is no duration, the text is null and the view is hidden.
            val durationText = item.duration?.toLong()?.let { DateUtils.formatElapsedTime(it) }
            if (durationText.isNullOrBlank()) {
                durationView.visibility = View.GONE
            } else {
                durationView.visibility = View.VISIBLE
                durationView.text = durationText
            }
            avatarView?.let {
                if (item.authorSectionLink?.image != null) {
                    avatarView.visibility = View.VISIBLE
                    ImageManager.create(context)
                        .load(item.authorSectionLink?.image)
                        .into(avatarView)
                } else {
                    avatarView.visibility = View.GONE
                }
            }
            dateView?.let {
                // A null dateCreated gives a null timestamp, which is passed on to
                // ViewUtils.setTextOrGone.
                val formattedTimestamp = videoItem.dateCreated?.formatTimestamp(context, false)
                ViewUtils.setTextOrGone(dateView, formattedTimestamp)
            }
        }
    }
}
