package a.a

import android.util.Log

object a {
    fun a(format: String, vararg args: Any?) {
        Log.d("theme", String.format(format, *args))
    }
}
