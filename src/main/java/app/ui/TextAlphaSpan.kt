/*
 * Character span that fades text by scaling the paint colour's alpha channel by amount, keeping
 * red, green and blue as they are.
 */
package app.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class TextAlphaSpan(private val amount: Float): CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(tp: TextPaint) {
        tp.color = tp.color.let {
            // For example, alpha 255 with amount 0.5 gives 127.5, rounded to 128; amounts between
            // 0 and 1 keep the result within 0..255.
            Color.argb(
                ((it shr 24 and 0xff) * amount).roundToInt(),
                (it shr 16 and 0xff),
                (it shr 8 and 0xff),
                (it and 0xff)
            )
        }
    }
}
