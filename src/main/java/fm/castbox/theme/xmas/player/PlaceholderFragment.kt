package fm.castbox.theme.xmas.player

import android.support.v4.app.Fragment

// An empty page: swiping to it closes the locker.
class PlaceholderFragment : Fragment()
