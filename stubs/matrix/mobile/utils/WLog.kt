// Stand-in for Matrix Mobile's WLog: the framework's logger, here android.util.Log.
package matrix.mobile.utils

import android.util.Log

object WLog {
    fun d(tag: String, message: String) = Log.d(tag, message)
}
