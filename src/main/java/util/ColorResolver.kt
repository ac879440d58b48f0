package util

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** Colour filters and drawable tinting. */
object ColorResolver {
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /** A colour filter of the colour [id] (colour resource or theme attribute). */
    @JvmStatic
    fun resolve(context: Context, id: Int): ColorFilter = createColorFilter(ViewUtils.getColor(context, id))

    /** A mutated copy of [drawable] tinted with [color]. */
    @JvmStatic
    fun resolveColorFilter(context: Context, id: Int): ColorFilter = resolve(context, id)

    /** The colour of a "#RRGGBB" / "#AARRGGBB" string (or a colour name). */
    @JvmStatic
    fun parseColor(color: String): Int = Color.parseColor(color)

    fun tint(drawable: Drawable, color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
}
