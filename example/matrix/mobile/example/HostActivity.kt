// Example host: the part of a Matrix Mobile app that loads MiscPlugin (not part of the plug-in).
package matrix.mobile.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.plugin.misc.MiscPlugin
import matrix.mobile.view.core.CoreInterface
import matrix.mobile.view.core.CoreWebView

/**
 * The activity implements CoreInterface itself, so it is passed to the plug-in both as its
 * activity and as its core.
 */
class HostActivity : Activity(), CoreInterface {
    val plugin = MiscPlugin()
    /**
     * Every URL handed to the web view's loadUrl, in order. ExampleHost and the tests read this
     * list, and ExampleHost clears it.
     */
    val loadedUrls = mutableListOf<String>()
    lateinit var webView: CoreWebView
    /**
     * Maps a request code to the plug-in that started the activity. A later start with the same
     * code replaces the earlier plug-in.
     */
    private val pluginsWaitingForResult = HashMap<Int, MatrixMobilePlugin>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that everything built on this activity, including Material
        // dialogs, gets a MaterialComponents theme.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light)
        super.onCreate(savedInstanceState)
        webView = object : CoreWebView(this) {
            override fun loadUrl(url: String) {
                // Recorded before the URL is passed on to the real web view.
                loadedUrls += url
                super.loadUrl(url)
            }
        }
        setContentView(webView)
        // Must follow the web view's creation, because privateInitialize stores that web view for
        // the plug-in's later page loads.
        plugin.privateInitialize(this, this, webView)
    }

    override fun startActivityForResult(plugin: MatrixMobilePlugin, intent: Intent, requestCode: Int) {
        pluginsWaitingForResult[requestCode] = plugin
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // remove both finds and forgets the entry, so each result reaches its plug-in once. A code
        // that no plug-in registered finds null and the result is dropped.
        pluginsWaitingForResult.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        plugin.onDestroy()
        super.onDestroy()
    }
}
