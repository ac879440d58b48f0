package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.resources.IdRes
import flipboard.gui.actionbar.FLToolbar

/** The tablet's bar over an item: its toolbar. */
class SocialBarTablet(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField
    var toolbar: FLToolbar? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(IdRes.toolbar)
    }
}
