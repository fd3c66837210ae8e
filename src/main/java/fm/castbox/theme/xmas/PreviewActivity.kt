/*
 * Holds the host app's package name, used to address the player bind.
 */
package fm.castbox.theme.xmas

class PreviewActivity {
    companion object {
        const val hostPackageName = "fm.castbox.audiobook.radio.podcast"
    }
}
