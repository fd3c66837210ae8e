/*
 * Shows a lock-screen player that can appear over the keyguard and dismiss it, with a two-page
 * pager whose second page holds the playback controls. The launching intent goes through the same
 * action check as later intents, so the activity closes at once unless the action is "theme_open".
 * Swiping back to the empty first page closes the activity with no exit animation, so the swipe
 * itself serves as the dismiss gesture.
 */
package fm.castbox.theme.xmas.player

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import fm.castbox.theme.lib.core.fingerprint.BaseFingerprintActivity
import fm.castbox.theme.xmas.R
import kotlinx.android.synthetic.main.activity_locker_player.*

class LockerPlayerActivity : BaseFingerprintActivity(), ViewPager.OnPageChangeListener {

    // Pages appear in the order they are added, and getItem indexes straight into that list, so
    // the order of addFragment calls fixes each page's position.
    class TabPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private val fragments = ArrayList<android.support.v4.app.Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int = fragments.size

        override fun getItem(i: Int): android.support.v4.app.Fragment = fragments[i]

        fun addFragment(fragment: android.support.v4.app.Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }


    override fun getLayoutId(): Int = R.layout.activity_locker_player

    override fun onCreate(savedInstanceState: Bundle?) {
        // These window flags are added before super.onCreate runs, so they are already on the
        // window while the base class sets up the activity.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        super.onCreate(savedInstanceState)

        val adapter = TabPagerAdapter(supportFragmentManager)

        // Index 0 is an empty page and index 1 holds the controls; currentItem = 1 opens on the
        // controls, leaving the empty page to the left for the dismiss swipe.
        adapter.addFragment(PlaceholderFragment(), "")
        adapter.addFragment(PlayerControlsFragment(), "")

        view_pager.adapter = adapter
        view_pager.currentItem = 1
        view_pager.addOnPageChangeListener(this)

        // The launching intent is passed to onNewIntent so that the action check also covers the
        // first start, not only later deliveries.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        if (intent == null || !TextUtils.equals(intent.action, "theme_open")) {
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // The flags are reapplied each time the window regains focus, which keeps the
            // navigation bar hidden while the layout stays stable.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onPageSelected(position: Int) {
        // The isFinishing check stops a second finish if the page is selected again during
        // shutdown.
        if (position == 0 && !isFinishing) {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

}
