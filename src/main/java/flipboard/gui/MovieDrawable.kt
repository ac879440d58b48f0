/*
 * Draws a decoded GIF frame by frame, scaled to the drawable's bounds. While running, each draw
 * picks the frame from the time since start and invalidates itself to ask for the next draw.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays an animated GIF decoded as a [Movie], looping while it is running.
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {
    private var startTime = 0L
    private var running = false

    override fun draw(canvas: Canvas) {
        // At least 1, so the modulo below never divides by zero for a movie reporting 0 ms.
        val duration = movie.duration().coerceAtLeast(1)
        val now = SystemClock.uptimeMillis()
        if (startTime == 0L) startTime = now
        // For example, with a 1000 ms duration, 2500 ms after start gives frame time 500. When
        // stopped, frame 0 shows.
        movie.setTime(if (running) ((now - startTime) % duration).toInt() else 0)
        val b = bounds
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        if (movie.width() > 0 && movie.height() > 0) {
            // A 100x50 movie in 200x200 bounds is scaled by 2 across and 4 down.
            canvas.scale(b.width().toFloat() / movie.width(), b.height().toFloat() / movie.height())
        }
        movie.draw(canvas, 0f, 0f)
        canvas.restore()
        if (running) invalidateSelf()
    }

    override fun getIntrinsicWidth() = movie.width()

    override fun getIntrinsicHeight() = movie.height()

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun start() {
        if (!running) {
            running = true
            startTime = SystemClock.uptimeMillis()
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
    }

    override fun isRunning() = running
}
