/*
 * Drives the lock-screen playback controls and keeps them in step with a shared player and the
 * system music volume. Once the player connects, a listener pushes state, progress and episode
 * changes into the play button, time labels, time bar, cover and titles, and a settings observer
 * starts tracking volume until onDestroy removes it. The cached playState, set by the listener,
 * decides what the play button does when tapped. The scrubbing flag lets a drag on the time bar
 * take over the position label from progress updates. The lastVolume field is shared by the
 * observer and the volume bar so that neither repeats a level that is already set.
 */
package fm.castbox.theme.xmas.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import fm.castbox.theme.lib.core.BaseFragment
import fm.castbox.theme.lib.core.model.Episode
import fm.castbox.theme.lib.core.player.PlayerController
import fm.castbox.theme.lib.core.utils.TimeUtils
import fm.castbox.theme.lib.core.widget.CastBoxTimeBar
import fm.castbox.theme.lib.core.widget.TimeBar
import fm.castbox.theme.xmas.PreviewActivity
import fm.castbox.theme.xmas.R
import kotlinx.android.synthetic.main.fragment_locker_player.*
import timber.log.Timber

class PlayerControlsFragment : BaseFragment(), View.OnClickListener {

    /**
     * Null until onViewCreated, so the observer and the scrub handlers read no volume before then.
     */
    private var audioManager: AudioManager? = null
    /**
     * Last music volume level seen or set; it starts at 0, not at the real volume.
     */
    private var lastVolume = 0

    /**
     * True only between onScrubStart and onScrubStop on the time bar, while onProgress leaves the
     * position label alone.
     */
    private var scrubbing = false
    /**
     * Starts at 0, which onClick treats as having nothing to play.
     */
    private var playState: Int = 0

    private val playbackListener = object : PlayerController.Listener() {
        override fun onPlayStateChanged(playState: Int) {
            // The button is redrawn only on a real change, but the cache is updated on every call.
            if (this@PlayerControlsFragment.playState != playState) {
                // states 1 and 3 are shown as playing
                play_btn.showPlaying(playState == 1 || playState == 3)
            }
            this@PlayerControlsFragment.playState = playState
        }

        override fun onProgress(position: Long, bufferedPosition: Long, duration: Long) {
            // Outside a drag, a position past the end is clamped, so position 125000 with duration
            // 120000 is shown and drawn as 120000.
            var pos = position
            episode_duration.text =
                    if (duration == CastBoxTimeBar.TIME_UNSET) "--:--:--" else TimeUtils.formatTime(duration)
            if (!scrubbing) {
                if (pos > duration) {
                    pos = duration
                }
                episode_position.text =
                        if (pos == CastBoxTimeBar.TIME_UNSET) "00:00:00" else TimeUtils.formatTime(pos)
            }
            // The bar receives position values during a drag as well, and these are not clamped.
            episode_time_bar.run {
                setPosition(pos)
                setBufferedPosition(bufferedPosition)
                setDuration(duration)
                update()
            }
        }

        override fun onEpisodeChanged(episode: Episode?) {
            play_btn.showPlaying(playState == 1 || playState == 3)
            if (episode != null) {
                // Falls back to coverUrl when coverUrlBig is empty.
                val bigUrl = if (TextUtils.isEmpty(episode.coverUrlBig)) {
                    episode.coverUrl
                } else {
                    episode.coverUrlBig
                }
                Timber.d("load img url=%s, bigUrl=%s", episode.coverUrl, episode.coverUrlBig)
                // If both URLs are empty, no load starts and the previous cover stays on screen.
                if (!TextUtils.isEmpty(bigUrl)) {
                    Glide.with(activity).load(bigUrl)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).priority(
                                    Priority.IMMEDIATE).into(
                                    episode_cover
                            )
                }
                // The channel title goes in episode_title and the episode title in episode_des,
                // which gets "" when the title is null.
                episode_title.text = episode.channel?.title
                episode_des.text = episode.title ?: ""

                // For radio episodes the seek and time views are hidden with INVISIBLE rather than
                // GONE, so the layout keeps its shape.
                episode_time_bar.visibility = if (episode.radio) View.INVISIBLE else View.VISIBLE
                episode_position.visibility = if (episode.radio) View.INVISIBLE else View.VISIBLE
                episode_duration.visibility = if (episode.radio) View.INVISIBLE else View.VISIBLE
                fast_rewind.visibility = if (episode.radio) View.INVISIBLE else View.VISIBLE
                fast_forward.visibility = if (episode.radio) View.INVISIBLE else View.VISIBLE
            }
        }

        // The listener counts as ready only when the fragment has an activity and isStarted is
        // true.
        override fun isReady(): Boolean = activity != null && isStarted
    }

    /**
     * Handler() binds callbacks to the looper of the thread that builds the fragment, so onChange
     * runs there.
     */
    private val volumeObserver = object : ContentObserver(
            Handler()) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val vol = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
            // The observer fires for any change under Settings.System, so comparing with
            // lastVolume filters out changes that are not volume changes. It also skips a level
            // the volume bar just set.
            if (vol != lastVolume) {
                lastVolume = vol
                volume_bar?.setPosition(vol.toLong())
                volume_bar?.requestLayout()
            }
        }
    }

    override fun onPlayerConnected() {
        // The setup is skipped while the activity is finishing, so no listener or observer is
        // attached to a closing screen.
        if (activity?.isFinishing != true) {
            player?.run {
                addListener(playbackListener)
            }
            // theme_redhot reflects whether the player was playing when it connected; the listener
            // does not update it later.
            theme_redhot?.run {
                visibility = if (player?.isPlaying() == true) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            activity?.run {
                // Descendant URIs are included, so per-stream volume settings below CONTENT_URI
                // also trigger onChange.
                contentResolver?.registerContentObserver(
                        Settings.System.CONTENT_URI, true, volumeObserver)
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onPlayerConnected, so the observer does not outlive the
        // fragment.
        activity?.contentResolver?.unregisterContentObserver(volumeObserver)
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_locker_player
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume_bar.run {
            // The bar's range runs from 0 to the maximum music volume, so each scrub position is a
            // whole volume step.
            setDuration(audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)?.toLong() ?: 0)
            setPosition(audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)?.toLong() ?: 0)
            setListener(object : TimeBar.OnScrubListener {
                override fun onScrubStart(timeBar: TimeBar) {}

                override fun onScrubMove(timeBar: TimeBar, position: Long) {
                    Timber.d("onScrubMove, pos=%d", position)
                    val vol = position.toInt()
                    // The level is written only when it differs from lastVolume, and flag 0 means
                    // no system volume panel appears.
                    if (vol != lastVolume) {
                        lastVolume = vol
                        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0)
                    }
                }

                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    Timber.d("onScrubStop, pos=%d", position)
                    val vol = position.toInt()
                    if (vol != lastVolume) {
                        lastVolume = vol
                        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0)
                    }
                }
            })
        }

        episode_time_bar.run {
            setListener(object : TimeBar.OnScrubListener {
                // While this is set, progress callbacks stop writing the position label, so the
                // label follows the drag.
                override fun onScrubStart(timeBar: TimeBar) {
                    scrubbing = true
                }

                override fun onScrubMove(timeBar: TimeBar, position: Long) {
                    episode_position.text = TimeUtils.formatTime(position)
                }

                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    scrubbing = false
                    // A cancelled drag does not seek; the next progress update puts the real
                    // position back in the label.
                    if (!canceled) {
                        player?.run {
                            seekTo(position)
                        }
                    }
                }
            })
        }

        play_btn.setOnClickListener(this)
        fast_forward.setOnClickListener(this)
        fast_rewind.setOnClickListener(this)
        theme_setting.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.play_btn -> {
                // states 0 and 4 leave nothing to play
                if (playState == 4 || playState == 0) {
                    Toast.makeText(context, R.string.locker_player_no_episode, Toast.LENGTH_SHORT).show()
                } else {
                    // States 1 and 3 pause and any other state plays, matching the states the
                    // listener shows as playing.
                    if (playState == 1 || playState == 3) {
                        player?.run {
                            pause()
                        }
                    } else {
                        player?.run {
                            play()
                        }
                    }
                }
            }
            R.id.fast_forward -> {
                player?.run {
                    // Forward steps by 30000 and rewind by 10000, so forward moves three times as
                    // far.
                    fastForward(30000L)
                }
            }
            R.id.fast_rewind -> {
                player?.run {
                    rewind(10000L)
                }
            }
            R.id.theme_setting -> {
                // The player is notified first, then the explicit broadcast is sent only to the
                // named receiver in the host package.
                player?.run {
                    notifyThemeSetting()
                }

                val intent = Intent().apply {
                    action = "fm.castbox.audiobook.radio.podcast.action.THEME_SETTING"
                    component = ComponentName(PreviewActivity.hostPackageName, "fm.castbox.locker.manager.ThemeApplyReceiver")
                }
                // The activity is finished straight after the broadcast, which closes the
                // lock-screen player.
                activity?.sendBroadcast(intent)
                activity?.finish()
            }
        }
    }
}
