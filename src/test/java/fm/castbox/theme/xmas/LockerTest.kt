/*
 * Robolectric tests of the locker player activity, each driven by a HostPlayerService that answers
 * the PlayerController's bind on the main looper. A test opens the activity through host.open(),
 * takes its PlayerControlsFragment page, acts on views by synthetic id, and idles the looper after
 * each touch or click before asserting. The default host holds a 600_000 ms episode at 60_000 ms
 * in play state 2.
 */
package fm.castbox.theme.xmas

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent.*
import android.view.View
import android.view.View.*
import android.view.WindowManager.LayoutParams.*
import fm.castbox.audiobook.radio.podcast.HostPlayerService
import fm.castbox.theme.lib.core.model.Channel
import fm.castbox.theme.lib.core.model.Episode
import fm.castbox.theme.lib.core.widget.CastBoxTimeBar.Companion.TIME_UNSET
import fm.castbox.theme.xmas.player.PlayerControlsFragment
import kotlinx.android.synthetic.main.activity_locker_player.*
import kotlinx.android.synthetic.main.fragment_locker_player.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockerTest {
    private val episode = Episode("Carols", null, null, null, false)
    private val host = HostPlayerService(episode, 600_000, 60_000)

    /**
     * Opens a fresh activity for the given host and returns its first PlayerControlsFragment;
     * open() has already idled the looper.
     */
    private fun page(host: HostPlayerService = this.host) =
            host.open().get().supportFragmentManager.fragments.filterIsInstance<PlayerControlsFragment>()[0]

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun touch(view: View, action: Int, x: Float) = view.dispatchTouchEvent(obtain(0, 0, action, x, 1f, 0)).also { idle() }

    private fun click(view: View) = view.performClick().also { idle() }

    @Test
    fun start() = page(HostPlayerService(Episode("Silent Night", null, null, Channel("Winter Tales"), false), 1_800_000, 300_000)).run {
        println("${episode_title.text}: ${episode_des.text} ${episode_position.text}/${episode_duration.text} [${play_btn.text}]")
    }

    @Test
    fun opensOverKeyguardOnControlsPage() {
        val activity = host.open().get()
        val flags = FLAG_SHOW_WHEN_LOCKED or FLAG_DISMISS_KEYGUARD
        assertEquals(flags, activity.window.attributes.flags and flags)
        assertEquals(1, activity.view_pager.currentItem)
    }

    @Test
    fun closesWithoutThemeOpen() {
        // Any action but theme_open finishes the activity, both at launch and when it arrives as a
        // new intent.
        assertTrue(host.open("other").get().isFinishing)
        assertTrue(host.open().newIntent(Intent("other")).get().isFinishing)
    }

    @Test
    fun swipeToPageZeroClosesWithoutAnimation() {
        val activity = host.open().get()
        activity.view_pager.currentItem = 0
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun focusHidesNavigation() {
        // Compared as a whole, so gaining focus must set exactly these four flags.
        assertEquals(SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_LAYOUT_STABLE or
                SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                host.open().windowFocusChanged(true).get().window.decorView.systemUiVisibility)
    }

    @Test
    fun showsRadioEpisodeWithItsCover() {
        val cover = javaClass.getResource("/cover.png")!!.path
        val page = page(HostPlayerService(Episode("Carols", cover, "", Channel("Xmas FM"), true), TIME_UNSET))
        // Polls up to 100 times, sleeping 20 ms and idling each time, until the cover drawable
        // appears.
        repeat(100) { if (page.episode_cover.drawable == null) Thread.sleep(20).also { idle() } }
        assertNotNull(page.episode_cover.drawable)
        // For a radio episode episode_title shows the channel title and episode_des the episode
        // title.
        assertEquals("Xmas FM Carols", "${page.episode_title.text} ${page.episode_des.text}")
        // With duration TIME_UNSET the time bar, both time labels and both skip buttons must be
        // invisible.
        page.run { listOf(episode_time_bar, episode_position, episode_duration, fast_rewind, fast_forward) }
                .forEach { assertEquals(INVISIBLE, it.visibility) }
    }

    @Test
    fun showsProgressClampedAndUnknownDuration() {
        val page = page(HostPlayerService(episode, 3_723_000, 61_000))
        assertEquals("00:01:01 01:02:03", "${page.episode_position.text} ${page.episode_duration.text}")
        // Buffered is 61_000 + 60_000 = 121_000, as HostPlayerService reports it.
        page.episode_time_bar.run { assertEquals(listOf(61_000L, 121_000L, 3_723_000L), listOf(position, bufferedPosition, duration)) }
        // The host reports 125_000 unclamped, so 00:02:00 shows the page clamps to the 120_000
        // duration.
        assertEquals("00:02:00", page(HostPlayerService(episode, 120_000, 125_000)).episode_position.text)
        assertEquals("--:--:--", page(HostPlayerService(episode, TIME_UNSET)).episode_duration.text)
    }

    @Test
    fun playPauseAndNoEpisode() {
        val button = page().play_btn
        // Clicks toggle the host between states 1 and 2 with the label following; with no episode
        // a toast must appear.
        click(button)
        assertEquals("1 Pause", "${host.playState} ${button.text}")
        click(button)
        assertEquals("2 Play", "${host.playState} ${button.text}")
        click(page(HostPlayerService(null, 0)).play_btn)
        assertEquals("No episode to play", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forwardAndRewind() {
        val page = page()
        click(page.fast_forward)
        click(page.fast_forward)
        click(page.fast_rewind)
        // From 60_000, two forwards and one rewind must net +50_000 ms, and the label follows the
        // host.
        assertEquals("110000 00:01:50", "${host.position} ${page.episode_position.text}")
    }

    @Test
    fun dragSeeksAndCancelDoesNot() {
        val page = page()
        val bar = page.episode_time_bar
        // Down at x -5 clamps to 0; moving past the end clamps to the 600_000 duration, and a
        // fast-forward's report must not overwrite the label mid-drag.
        touch(bar, ACTION_DOWN, -5f)
        assertEquals("00:00:00", page.episode_position.text)
        touch(bar, ACTION_MOVE, bar.width * 2f)
        click(page.fast_forward)
        assertEquals("00:10:00", page.episode_position.text)
        // Release at half the width seeks to 300_000; the following cancel at x 0 must not seek.
        touch(bar, ACTION_UP, bar.width / 2f)
        touch(bar, ACTION_CANCEL, 0f)
        assertEquals(300_000, host.position)
    }

    @Test
    fun volumeBarFollowsMusicStream() {
        val bar = page().volume_bar
        val audio = getApplication().getSystemService(AudioManager::class.java)
        touch(bar, ACTION_DOWN, bar.width.toFloat())
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // A system volume change reaches the bar through a Settings.System content observer, after
        // a touch at the right end set the music stream to its maximum.
        getApplication().contentResolver.notifyChange(Settings.System.CONTENT_URI, null).also { idle() }
        assertEquals(3L, bar.position)
        // Destroying a second activity must leave one observer, the live first page's, so each
        // activity unregisters its own.
        host.open().destroy()
        assertEquals(1, shadowOf(getApplication().contentResolver).getContentObservers(Settings.System.CONTENT_URI).size)
    }

    @Test
    fun themeSettingTellsHostAndCloses() {
        val page = page()
        // The tap must broadcast to the host's receiver, send THEME_SETTING over the service link
        // once and finish the activity.
        click(page.theme_setting)
        val sent = shadowOf(getApplication()).broadcastIntents.last()
        assertEquals("fm.castbox.audiobook.radio.podcast.action.THEME_SETTING", sent.action)
        assertEquals(ComponentName(PreviewActivity.hostPackageName, "fm.castbox.locker.manager.ThemeApplyReceiver"), sent.component)
        assertEquals(1, host.themeSettings)
        assertTrue(page.activity!!.isFinishing)
    }

    @Test
    fun redHotMarkOnlyWhenPlaying() {
        // Visible for host state 1, gone for the default state 2.
        assertEquals(VISIBLE, page(HostPlayerService(episode, 600_000, playState = 1)).theme_redhot.visibility)
        assertEquals(GONE, page().theme_redhot.visibility)
    }
}
