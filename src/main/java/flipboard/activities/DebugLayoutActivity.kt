/*
 * Lists page layout templates through PageTemplateAdapter, which also handles item clicks. Tablets
 * get a two-column GridView; other devices use the layout's ListView.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.service.FlipboardManager
import resources.R

class DebugLayoutActivity : FlipboardActivity() {

    override val screenName: String?
        get() = "debug_layout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debug_layout)
        // A second copy of the layout is inflated so its view tree can be changed before it
        // replaces the content set above.
        val view = View.inflate(this, R.layout.debug_layout, null)
        val vg = view as ViewGroup
        val pageTemplateAdapter = PageTemplateAdapter(this)
        if (FlipboardManager.instance.isTablet()) {
            // On tablets, first remove the view created by the resource inflation, then add a GridView.
            vg.removeView(vg.findViewById(R.id.template_list))
            val gridView = GridView(this).apply {
                adapter = pageTemplateAdapter
                numColumns = 2
                onItemClickListener = pageTemplateAdapter
            }
            vg.addView(gridView)
        } else {
            vg.findViewById<ListView>(R.id.template_list).apply {
                adapter = pageTemplateAdapter
                onItemClickListener = pageTemplateAdapter
            }
        }
        // Swaps in the adjusted copy, replacing the content view set at the start of onCreate.
        setContentView(vg)
        toolbar.setTitle("Layout templates")
    }
}
