package toolbox

import android.content.Context
import util.ViewUtils
import java.util.Locale

/** This format filled with [args] in the reader's language. */
fun String.formatLocalized(vararg args: Any?): String = String.format(Locale.getDefault(), this, *args)

/** The colour of the colour resource or theme attribute [id]. */
fun Context.resolveColor(id: Int): Int = ViewUtils.resolveColor(this, id)
