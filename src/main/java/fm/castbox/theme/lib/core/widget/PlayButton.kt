/*
 * Button that starts in the play look; showPlaying swaps between the pause and play labels, each
 * with its own fixed background color, text staying white.
 */
package fm.castbox.theme.lib.core.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import fm.castbox.theme.xmas.R

class PlayButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    init {
        setTextColor(Color.WHITE)
        showPlaying(false)
    }

    fun showPlaying(playing: Boolean) {
        setText(if (playing) R.string.pause else R.string.play)
        setBackgroundColor(if (playing) Color.rgb(230, 81, 0) else Color.rgb(46, 125, 50))
    }
}
