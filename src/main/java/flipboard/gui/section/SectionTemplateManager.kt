package flipboard.gui.section

import android.content.Context
import androidx.appcompat.app.AlertDialog
import flipboard.model.SectionPageTemplate

/** The page template that the internal tools force on every page, until the app restarts. */
object SectionTemplateManager {
    var forcedTemplate: SectionPageTemplate? = null

    /** Lets the developer pick the template to force, or none; [onPicked] gets the name picked. */
    fun showTemplatePicker(context: Context, onPicked: (String) -> Unit) {
        val templates = SectionTemplates.allTemplates
        val names = listOf("(Not forced)") + templates.map { it.name }
        AlertDialog.Builder(context)
            .setTitle("Force section template")
            .setItems(names.toTypedArray()) { _, which ->
                forcedTemplate = if (which == 0) null else templates[which - 1]
                onPicked(names[which])
            }
            .show()
    }
}
