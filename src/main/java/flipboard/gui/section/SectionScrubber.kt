package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.resources.IdRes
import flipboard.flip.FlipView

/**
 * A bar under a section's pages: a seek bar to jump to any page, with labels at both ends that go to the
 * first and the last page.
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ScrubberListener {
        fun onPageSelected(index: Int)
    }

    private val seekBar: SeekBar by lazy { findViewById(IdRes.section_scrubber_seekbar) }
    private val leftLabel: TextView by lazy { findViewById(IdRes.section_scrubber_left_label) }
    private val rightLabel: TextView by lazy { findViewById(IdRes.section_scrubber_right_label) }
    private var listener: ScrubberListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) listener?.onPageSelected(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    fun setScrubberListener(listener: ScrubberListener) {
        this.listener = listener
    }

    fun setLeftLabelClick(onClick: () -> Unit) {
        leftLabel.setOnClickListener { onClick() }
    }

    fun setRightLabelClick(onClick: () -> Unit) {
        rightLabel.setOnClickListener { onClick() }
    }

    fun setNumberOfPages(count: Int) {
        seekBar.max = maxOf(0, count - 1)
        rightLabel.text = count.toString()
    }

    fun setPosition(index: Int) {
        seekBar.progress = index
    }

    /** The height of the bar itself, which the pages above it leave free. */
    val measuredChildHeight: Int
        get() = getChildAt(0)?.let { measuredHeight.coerceAtLeast(it.measuredHeight) } ?: measuredHeight

    /** Draws the bar, at the page [index], along the bottom of a page's picture. */
    fun drawIndicator(canvas: Canvas, index: Int) {
        setPosition(index)
        canvas.save()
        canvas.translate(0f, (canvas.height - measuredHeight).toFloat())
        draw(canvas)
        canvas.restore()
    }
}

/** Flips the pager to the page picked on the scrubber. */
class SectionScrubberListener(private val pager: FlipView) : SectionScrubber.ScrubberListener {
    override fun onPageSelected(index: Int) = pager.flipTo(index, false)
}
