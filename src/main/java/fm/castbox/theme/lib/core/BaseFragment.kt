/*
 * Base fragment that inflates the layout id a subclass gives, tracks whether it is started, and
 * owns one PlayerController from onCreate to onDestroy, calling onPlayerConnected once the
 * controller reports its first play state.
 */
package fm.castbox.theme.lib.core

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fm.castbox.theme.lib.core.player.PlayerController

abstract class BaseFragment : Fragment() {

    /**
     * True only between onStart and onStop; it is cleared before super.onStop runs.
     */
    var isStarted = false
    var player: PlayerController? = null

    abstract fun getLayoutId(): Int

    open fun onPlayerConnected() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = PlayerController(requireContext()).apply { connect { onPlayerConnected() } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getLayoutId(), container, false)

    override fun onStart() {
        super.onStart()
        isStarted = true
    }

    override fun onStop() {
        isStarted = false
        super.onStop()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
