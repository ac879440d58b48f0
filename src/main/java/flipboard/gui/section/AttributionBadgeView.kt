package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import resources.R

/**
 * The small badge on an avatar that tells what someone did with the content: added it, liked it or commented on it.
 */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    enum class Attribution(val icon: Int) {
        ADD(R.drawable.ic_addtomagazine),
        LIKE(R.drawable.ic_liked),
        COMMENT(R.drawable.ic_comment)
    }

    var attribution: Attribution? = null
        private set

    fun setAttribution(attribution: Attribution) {
        this.attribution = attribution
        setImageResource(attribution.icon)
        contentDescription = attribution.name.lowercase()
    }
}
