/*
 * Lists every template from SectionTemplates as a row showing its name, its description, a notice
 * when it does not fit the current screen, and one or two preview views, with the second added
 * only on tablets. The list of templates that fit is built from the content view's size on first
 * use and then kept for the adapter's lifetime, so later size changes do not update it. Clicking a
 * row lays a fragment with the template's debug text over the content and adds it to the back
 * stack, so Back removes it.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import app.resources.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import util.MathUtils

class PageTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {

    private val templates = SectionTemplates.allTemplates
    /**
     * Pixel sizes are divided by density to get dp before filtering, e.g. 1080 px at density 3.0
     * gives 360; toInt truncates any fraction.
     */
    private val lazyPageTemplates = lazy {
        val density = activity.resources.displayMetrics.density
        SectionTemplates.getTemplatesForSize(
                (activity.contentView2.width / density).toInt(),
                (activity.contentView2.height / density).toInt())
    }
    private val dividerMargin = activity.resources.getDimensionPixelSize(R.dimen.divider_margin)

    private val pageTemplates: List<SectionPageTemplate>
        get() = lazyPageTemplates.value

    override fun getItem(position: Int): SectionPageTemplate = templates[position]

    override fun getCount(): Int = templates.size

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * convertView is ignored, so each call builds a fresh view tree.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        val padding = container.resources.getDimensionPixelSize(R.dimen.gutter_medium)
        container.setPadding(padding, padding, padding, padding)

        val name = FLStaticTextView(activity)
        name.text = "Name: " + template.name
        container.addView(name)

        val description = FLStaticTextView(activity)
        description.text = "Description: " + template.description
        container.addView(description)

        // A template missing from the size-filtered list still gets a row; it is only marked with
        // this notice.
        if (!pageTemplates.contains(template)) {
            val notSupported = FLStaticTextView(activity)
            notSupported.text = "Unavailable for pagination on this device"
            container.addView(notSupported)
        }

        val buttonContainer = LinearLayout(activity)
        buttonContainer.orientation = LinearLayout.HORIZONTAL
        buttonContainer.gravity = Gravity.CENTER_VERTICAL

        // With weights 10 and 15, the tablet layout splits the width 40% / 60%; on phones the
        // single view takes the full width.
        val buttonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10f)

        buttonContainer.addView(SectionPageTemplateView(activity, template, true, pageTemplates.contains(template)), buttonParams)
        if (FlipboardManager.instance.isTablet()) {
            val secondButtonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15f)
            secondButtonParams.leftMargin = dividerMargin
            buttonContainer.addView(SectionPageTemplateView(activity, template, false, pageTemplates.contains(template)), secondButtonParams)
        }
        container.addView(buttonContainer)

        return container
    }

    @SuppressLint("ValidFragment")
    class TemplatePreviewFragment() : BaseFragment() {
        /**
         * Only the name is stored in the arguments, so the system can rebuild the fragment through
         * the no-argument constructor and look the template up again.
         */
        internal constructor(template: SectionPageTemplate) : this() {
            arguments = Bundle().apply { putString("template", template.name) }
        }

        /**
         * This runs again on each access; first() throws if no template has the stored name, and
         * duplicate names resolve to the earliest match.
         */
        private val template get() = SectionTemplates.allTemplates.first { it.name == requireArguments().getString("template") }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
            val text = FLStaticTextView(inflater.context)
            text.setBackgroundResource(R.color.white)
            text.text = MathUtils.toDebugString(template)
            return text
        }
    }

    /**
     * The row position indexes straight into templates; the row id is not used.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val template = getItem(i)
        val templatePreviewFragment = TemplatePreviewFragment(template)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, templatePreviewFragment).addToBackStack(null).commit()
    }
}
