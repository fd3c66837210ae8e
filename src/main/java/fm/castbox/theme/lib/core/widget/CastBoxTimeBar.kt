/*
 * Drawn seek bar behind the TimeBar contract: setters store position, buffer and duration, and
 * onDraw maps each through x() to an offset along the width. Touches turn the finger's x into a
 * time and pass it to the one OnScrubListener; during a drag the thumb follows that time instead
 * of position. Only setPosition redraws by itself; buffer and duration changes show on the next
 * redraw, such as update().
 */
package fm.castbox.theme.lib.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

// Track, buffer, played part and thumb; a drag scrubs through 0..duration.
class CastBoxTimeBar(context: Context, attrs: AttributeSet?) : View(context, attrs), TimeBar {

    companion object {
        /**
         * A negative sentinel, so with it x() returns 0 and touches are refused.
         */
        const val TIME_UNSET = Long.MIN_VALUE + 1
    }

    internal var position = 0L
    internal var bufferedPosition = 0L
    internal var duration = TIME_UNSET
    private var scrubPosition: Long? = null
    private var listener: TimeBar.OnScrubListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun setListener(listener: TimeBar.OnScrubListener) {
        this.listener = listener
    }

    override fun setPosition(position: Long) {
        this.position = position
        invalidate()
    }

    override fun setBufferedPosition(bufferedPosition: Long) {
        this.bufferedPosition = bufferedPosition
    }

    override fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun update() = invalidate()

    /**
     * Clamps to 0..duration then scales; width 200, duration 600_000 and time 150_000 give 50f.
     */
    private fun x(time: Long): Float = if (duration <= 0) 0f else width * time.coerceIn(0, duration) / duration.toFloat()

    private fun bar(canvas: Canvas, end: Float, color: Int) {
        paint.color = color
        canvas.drawRect(0f, height * 0.4f, end, height * 0.6f, paint)
    }

    override fun onDraw(canvas: Canvas) {
        val thumb = x(scrubPosition ?: position)
        bar(canvas, width.toFloat(), Color.DKGRAY)
        bar(canvas, x(bufferedPosition), Color.GRAY)
        bar(canvas, thumb, Color.RED)
        paint.color = Color.WHITE
        canvas.drawCircle(thumb, height / 2f, height / 3f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (duration <= 0) {
            return false
        }
        // Clamped, so x -5 gives 0 and twice the width gives duration.
        val time = (event.x / width * duration).toLong().coerceIn(0, duration)
        scrubPosition = time
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the pager from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onScrubStart(this)
                listener?.onScrubMove(this, time)
            }
            MotionEvent.ACTION_MOVE -> listener?.onScrubMove(this, time)
            MotionEvent.ACTION_UP -> {
                // Kept locally so the thumb stays put until the next setPosition arrives.
                position = time
                scrubPosition = null
                listener?.onScrubStop(this, time, false)
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel leaves position as it was and tells the listener canceled = true.
                scrubPosition = null
                listener?.onScrubStop(this, time, true)
            }
        }
        invalidate()
        return true
    }
}
