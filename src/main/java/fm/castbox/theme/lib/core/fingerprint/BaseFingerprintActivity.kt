/*
 * Activity base whose onCreate sets the subclass's layout id as content view right after the
 * superclass call.
 */
package fm.castbox.theme.lib.core.fingerprint

import android.os.Bundle
import android.support.v4.app.FragmentActivity

abstract class BaseFingerprintActivity : FragmentActivity() {

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }
}
