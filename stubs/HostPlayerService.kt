// Stand-in for the host podcast app's player service (the host is not rebuilt): one episode, its state and
// position, changed by the commands and reported to the controllers. open() routes the bind here as the host would.
package fm.castbox.audiobook.radio.podcast

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import fm.castbox.theme.lib.core.model.Episode
import fm.castbox.theme.lib.core.player.PlayerController.Companion as P
import fm.castbox.theme.xmas.PreviewActivity.Companion.hostPackageName
import fm.castbox.theme.xmas.player.LockerPlayerActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HostPlayerService(private val episode: Episode?, private val duration: Long, var position: Long = 0,
                        var playState: Int = if (episode == null) 0 else 2) {
    var themeSettings = 0
    private val clients = ArrayList<Messenger>()
    private val handler = Handler(Looper.getMainLooper())

    // Playing moves the position on each second.
    private val tick = object : Runnable {
        override fun run() {
            if (playState == 1) {
                position = clamp(position + 1000)
                report()
                handler.postDelayed(this, 1000)
            }
        }
    }

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val value = msg.data.getLong("value")
        when (msg.what) {
            P.REGISTER -> clients.add(msg.replyTo).also { msg.replyTo.send(Message.obtain(null, P.EPISODE).apply { data = episodeData() }) }
            P.PLAY -> if (episode != null) {
                playState = 1
                handler.removeCallbacks(tick)
                handler.postDelayed(tick, 1000)
            }
            P.PAUSE -> playState = 2
            P.SEEK -> position = clamp(value)
            P.FORWARD -> position = clamp(position + value)
            P.REWIND -> position = clamp(position - value)
            P.THEME_SETTING -> themeSettings++
        }
        report()
        true
    })

    private fun clamp(time: Long) = maxOf(0, minOf(time, duration))

    private fun episodeData() = Bundle().apply {
        episode?.run {
            putString("title", title)
            putString("coverUrl", coverUrl)
            putString("coverUrlBig", coverUrlBig)
            putString("channelTitle", channel?.title)
            putBoolean("radio", radio)
        }
    }

    private fun report() = clients.forEach {
        it.send(Message.obtain(null, P.STATE, playState, 0))
        it.send(Message.obtain(null, P.PROGRESS).apply {
            data.putLong("position", position)
            data.putLong("buffered", minOf(position + 60000, duration))
            data.putLong("duration", duration)
        })
    }

    fun open(action: String = "theme_open") = Robolectric.buildActivity(LockerPlayerActivity::class.java, Intent(action)).also {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                Intent(P.ACTION).setPackage(hostPackageName), ComponentName(hostPackageName, javaClass.name), messenger.binder)
        it.setup()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
