package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ImageManager
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The shapes of the tiles a [TileAdapter] shows. */
enum class AdapterTileType { STANDARD_SQUARE, TALL }

/** Holds a tile of a [TileAdapter]; its [binder] shows an item of [parentSection] in the tile. */
class TileViewHolder(val tileView: BaseTileView, parentSection: Section?) : RecyclerView.ViewHolder(tileView) {
    val binder = Binder(tileView, parentSection)

    class Binder(private val tileView: BaseTileView, private val parentSection: Section?) {
        fun bind(item: FeedItem) = tileView.bind(parentSection, parentSection, item)
    }
}

/** A tile showing an item's image with its title below, [heightRatio] times as high as it is wide. */
open class StandardSquareTile @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val heightRatio: Float = 1f
) : BaseTileView(context, attrs) {
    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)

    init {
        imageView.id = generateViewId()
        titleView.id = generateViewId()
        addView(imageView, LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.MATCH_CONSTRAINT).apply {
            topToTop = LayoutParams.PARENT_ID
            bottomToTop = titleView.id
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        })
        addView(titleView, LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT).apply {
            bottomToBottom = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((width * heightRatio).toInt(), MeasureSpec.EXACTLY))
    }

    override fun setupViews() {
        titleView.text = feedItem.title
        val image = feedItem.image
        if (image == null) {
            imageView.visibility = GONE
        } else {
            imageView.visibility = VISIBLE
            ImageManager.create(context).load(image).into(imageView)
        }
    }
}

/** A tile half as high again as it is wide. */
class TallTile(context: Context) : StandardSquareTile(context, null, 1.5f)
