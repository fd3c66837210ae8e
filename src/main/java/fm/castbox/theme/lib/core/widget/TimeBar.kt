/*
 * Seek bar contract: the owner pushes position, buffer and duration in, and a single listener
 * hears scrub start, moves and a stop flagged as canceled or not.
 */
package fm.castbox.theme.lib.core.widget

interface TimeBar {

    interface OnScrubListener {
        fun onScrubStart(timeBar: TimeBar)

        fun onScrubMove(timeBar: TimeBar, position: Long)

        fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean)
    }

    fun setListener(listener: OnScrubListener)

    fun setPosition(position: Long)

    fun setBufferedPosition(bufferedPosition: Long)

    fun setDuration(duration: Long)
}
