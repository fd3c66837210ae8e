/*
 * Time label formatting; whole seconds only, and hours do not wrap at a day, so 3_723_000 gives
 * 01:02:03.
 */
package fm.castbox.theme.lib.core.utils

import java.util.Locale

object TimeUtils {
    // Milliseconds as HH:MM:SS.
    fun formatTime(time: Long): String {
        val seconds = time / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
