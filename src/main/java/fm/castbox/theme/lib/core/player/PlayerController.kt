/*
 * connect() binds to the host's service by ACTION and package; once bound, REGISTER goes out with
 * the client Messenger as replyTo. Replies are handled on the main looper, updating the cached
 * play state and episode before they are fanned out to ready listeners. Commands are dropped
 * without error whenever no service is bound, and release() clears the pending callback and
 * listeners before unbinding.
 */
package fm.castbox.theme.lib.core.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import fm.castbox.theme.lib.core.model.Channel
import fm.castbox.theme.lib.core.model.Episode
import fm.castbox.theme.xmas.PreviewActivity

// Drives the host app's player service over Messengers: commands out; state, progress, episode back.
class PlayerController(private val context: Context) {

    companion object {
        const val ACTION = "fm.castbox.theme.action.PLAYER"
        const val REGISTER = 1
        const val PLAY = 2
        const val PAUSE = 3
        const val SEEK = 4
        const val FORWARD = 5
        const val REWIND = 6
        const val THEME_SETTING = 7
        const val STATE = 10
        const val PROGRESS = 11
        const val EPISODE = 12
    }

    /**
     * A listener whose isReady() is false is skipped by dispatch and addListener, and the events
     * it misses are not kept for it.
     */
    abstract class Listener {
        open fun onPlayStateChanged(playState: Int) {}

        open fun onProgress(position: Long, bufferedPosition: Long, duration: Long) {}

        open fun onEpisodeChanged(episode: Episode?) {}

        open fun isReady(): Boolean = true
    }

    private val listeners = ArrayList<Listener>()
    private var onConnected: (() -> Unit)? = null
    private var service: Messenger? = null
    private var playState = 0
    private var episode: Episode? = null

    private val client = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val data = msg.data
        when (msg.what) {
            STATE -> {
                playState = msg.arg1
                // Connected once the first state has come, so isPlaying() is right in the callback.
                onConnected?.invoke()
                onConnected = null
                dispatch { it.onPlayStateChanged(playState) }
            }
            PROGRESS -> dispatch { it.onProgress(data.getLong("position"), data.getLong("buffered"), data.getLong("duration")) }
            EPISODE -> {
                // An empty bundle clears the episode; otherwise missing keys give null strings and
                // false, and a Channel is always built, maybe with a null title.
                episode = if (data.isEmpty) null else Episode(data.getString("title"), data.getString("coverUrl"),
                        data.getString("coverUrlBig"), Channel(data.getString("channelTitle")), data.getBoolean("radio"))
                dispatch { it.onEpisodeChanged(episode) }
            }
        }
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = Messenger(binder)
            send(REGISTER)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    fun connect(onConnected: () -> Unit) {
        this.onConnected = onConnected
        // The result of bindService is not checked, so without the host nothing is bound, commands
        // go nowhere and onConnected never runs.
        context.bindService(Intent(ACTION).setPackage(PreviewActivity.hostPackageName), connection, Context.BIND_AUTO_CREATE)
    }

    fun release() {
        onConnected = null
        listeners.clear()
        context.unbindService(connection)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // The episode came before the connection: hand it on.
        episode?.let { if (listener.isReady()) listener.onEpisodeChanged(it) }
    }

    /**
     * Any other state, including the initial 0, counts as not playing.
     */
    fun isPlaying(): Boolean = playState == 1 || playState == 3

    fun play() = send(PLAY)

    fun pause() = send(PAUSE)

    /**
     * Times pass through unchanged under the "value" key; no clamping happens here.
     */
    fun seekTo(position: Long) = send(SEEK, position)

    fun fastForward(time: Long) = send(FORWARD, time)

    fun rewind(time: Long) = send(REWIND, time)

    fun notifyThemeSetting() = send(THEME_SETTING)

    /**
     * filter builds a new list, so a callback may call addListener without upsetting the loop.
     */
    private fun dispatch(call: (Listener) -> Unit) = listeners.filter { it.isReady() }.forEach(call)

    private fun send(what: Int, value: Long = 0) {
        service?.send(Message.obtain(null, what).apply {
            replyTo = client
            data.putLong("value", value)
        })
    }
}
