/*
 * Lays out square avatar ImageViews in a row, avatarSize pixels each, where each avatar starts two
 * thirds of avatarSize after the one before. setFacePileList replaces all children and requests a
 * layout, and onMeasure and onLayout use the same step. The letter placeholders are drawn at the
 * avatarSize current when the list is set, so avatarSize should be set before the list.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import app.ui.ImageManager
import flipboard.gui.section.CoverUtils

/**
 * A row of round avatars, each overlapping the one before it by a third of [avatarSize]; a face without a picture
 * shows the first letter of its name.
 */
class OverlappingFacePileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    class Face(val name: String?, val imageUrl: String?)

    var avatarSize = 0

    fun setFacePileList(faces: List<Face>) {
        removeAllViews()
        for (face in faces) {
            val avatar = ImageView(context)
            avatar.contentDescription = face.name
            // maxOf keeps the bitmap at least 1 pixel wide, since Android can't create a 0-sized
            // bitmap while avatarSize is still 0.
            val placeholder = CoverUtils.createDefaultAvatar(context, face.name, maxOf(avatarSize, 1))
            avatar.setImageDrawable(placeholder)
            if (face.imageUrl != null) {
                // Only a face with a URL loads a picture; the letter avatar stays as the
                // placeholder while it loads.
                ImageManager.from(context).load(face.imageUrl).placeholder(placeholder).circle().into(avatar)
            }
            addView(avatar)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
        // With avatarSize 30 and 3 faces, the step is 30 - 10 = 20, so the width is 30 + 2 * 20 =
        // 70; with no faces the view measures 0 by 0.
        val width = if (childCount == 0) 0 else avatarSize + (childCount - 1) * (avatarSize - avatarSize / 3)
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(if (childCount == 0) 0 else avatarSize, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0
        for (i in 0 until childCount) {
            getChildAt(i).layout(x, 0, x + avatarSize, avatarSize)
            x += avatarSize - avatarSize / 3
        }
    }
}
