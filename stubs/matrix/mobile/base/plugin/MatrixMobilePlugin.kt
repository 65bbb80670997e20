// Stand-in for the Matrix Mobile framework's plug-in base class (the host that loads plug-ins):
// only the members that MiscPlugin and its host call.
package matrix.mobile.base.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CoreInterface
import matrix.mobile.view.core.CoreWebView

abstract class MatrixMobilePlugin {
    lateinit var pluginActivity: Activity
    lateinit var coreWebView: CoreWebView
    lateinit var matrixMobileCore: CoreInterface
    val matrixMobileScope: CoroutineScope = MainScope()

    /** What the host calls once: sets the activity, core and web view, then initializes the plug-in. */
    fun privateInitialize(activity: Activity, core: CoreInterface, webView: CoreWebView) {
        pluginActivity = activity
        matrixMobileCore = core
        coreWebView = webView
        initialize(core, webView)
    }

    open fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        pluginInitialize()
    }

    open fun pluginInitialize() {}

    open fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean = false

    open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {}

    open fun onDestroy() {
        matrixMobileScope.cancel()
    }

    fun getWebView(): WebView = coreWebView

    fun getResourceID(name: String, type: String): Int =
        pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)

    fun loadPostUrl(url: String) {
        matrixMobileScope.launch { coreWebView.loadUrl(url) }
    }
}
