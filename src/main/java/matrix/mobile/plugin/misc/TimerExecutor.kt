/*
 * Timer task that runs the stored JavaScript in the WebView.
 */
package matrix.mobile.plugin.misc

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import java.util.TimerTask

internal class TimerExecutor(private val webView: WebView?, private val expireFunction: String?) :
    TimerTask() {

    @Suppress("DEPRECATION")
    override fun run() {
        // Timer tasks run on the Timer's own thread, so the WebView call is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            // A null expireFunction becomes the text "javascript:null".
            webView?.loadUrl("javascript:$expireFunction")
        }
    }
}
