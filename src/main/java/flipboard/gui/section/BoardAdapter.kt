/*
 * Adapts a list of SectionItem to rows that all share one holder layout: an optional 40dp image, a
 * title and subtitle stacked in a column that takes the remaining width, and an optional trailing
 * action text. setItems only swaps the list, so callers must notify the adapter themselves.
 * onBindViewHolder clears what a recycled row kept, then fills the row according to the item's
 * subtype.
 */
package flipboard.gui.section

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ImageManager

/** The rows of the section switcher: headers, action rows and section rows with their image. */
class BoardAdapter : RecyclerView.Adapter<BoardAdapter.RowHolder>() {

    /**
     * Builds the row's views in code once per holder; every row type reuses this same set of
     * views, so binding must hide whatever a type doesn't use.
     */
    class RowHolder(val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        val image = ImageView(row.context)
        val texts = LinearLayout(row.context).apply { orientation = LinearLayout.VERTICAL }
        val title = TextView(row.context)
        val subtitle = TextView(row.context)
        val action = TextView(row.context)

        init {
            val density = row.resources.displayMetrics.density
            // 12dp of padding, for example 36 px at density 3; the same value is the gap after the
            // image.
            val padding = (12 * density).toInt()
            row.setPadding(padding, padding, padding, padding)
            texts.addView(title)
            texts.addView(subtitle)
            row.addView(image, LinearLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt()).apply { marginEnd = padding })
            // Zero width with weight 1 lets the text column take whatever width the image and the
            // action leave.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(action)
        }
    }

    private var items: List<SectionItem> = emptyList()

    fun setItems(items: List<SectionItem>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type comes from the item, but onCreateViewHolder builds the same holder for any
     * type.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val row = LinearLayout(parent.context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return RowHolder(row)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // A recycled holder keeps the previous item's visibility and listeners, so these are
        // cleared before each bind.
        holder.image.visibility = View.GONE
        holder.action.visibility = View.GONE
        holder.action.setOnClickListener(null)
        holder.row.setOnClickListener(null)
        when (val item = items[position]) {
            is SectionHeaderItem -> {
                holder.title.text = item.title
                // Each type sets its own title size, because a recycled holder keeps the last size
                // it was given.
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                // Headers have no subtitle; passing null makes setText hide it.
                setText(holder.subtitle, null)
                val doAction = item.doAction
                // The action shows only when there is both a name and a callback; the lambda
                // captures the checked local rather than the property.
                if (item.actionName != null && doAction != null) {
                    holder.action.text = item.actionName
                    holder.action.visibility = View.VISIBLE
                    holder.action.setOnClickListener { doAction() }
                }
            }
            is SectionActionItem -> {
                holder.title.text = item.title
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setText(holder.subtitle, item.actionName)
                // An icon id of 0 means no icon, so the image stays hidden.
                if (item.iconResId != 0) {
                    holder.image.setImageResource(item.iconResId)
                    holder.image.visibility = View.VISIBLE
                }
                holder.row.setOnClickListener { item.doAction() }
            }
            is SectionImageItem -> {
                holder.title.text = item.title
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setText(holder.subtitle, item.description)
                holder.image.visibility = View.VISIBLE
                val request = ImageManager.with(holder.row.context).placeholder(item.placeholderResId)
                // When both are set, iconImage is loaded instead of image.
                if (item.iconImage != null) request.load(item.iconImage) else request.load(item.image)
                if (item.fitIcon) request.fit()
                request.into(holder.image)
                holder.row.setOnClickListener { item.onClick() }
                val onActionClick = item.onActionClick
                // The action icon appears only with both a non-zero icon id and a click callback.
                if (item.actionIconResId != 0 && onActionClick != null) {
                    holder.action.setCompoundDrawablesRelativeWithIntrinsicBounds(item.actionIconResId, 0, 0, 0)
                    holder.action.visibility = View.VISIBLE
                    holder.action.setOnClickListener { onActionClick() }
                }
            }
        }
    }

    /**
     * Hides the view when the text is null or empty, so it takes no space; for example, an empty
     * description gives a GONE subtitle.
     */
    private fun setText(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
