package app.header

import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkRouter
import flipboard.service.Section

/** The toolbar's header of [section]: its title, which opens the section. */
class SectionHeaderFactory(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
    fun create(): TextView = TextView(activity).apply {
        text = section.title
        maxLines = 1
        setOnClickListener { SectionLinkRouter.createFromSection(section).navigate(activity, navFrom) }
    }
}
