/*
 * Checks that network changes reach the page as a javascript call to onNetworkChanged with a JSON
 * argument. One test uses the ConnectivityManager callback the plug-in registers on current SDKs,
 * the other the broadcast receiver it uses on Android M. Both check that the registration is gone
 * after destroy. Each event is read from the last loaded URL.
 */
package matrix.mobile.plugin.misc

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

class NetworkChangeTest : PluginHost() {

    private val connectivityManager get() = activity.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Keeps only the text between "onNetworkChanged(" and the first ")", so an argument holding
     * ")" would be cut there.
     */
    private fun pageEvent() = activity.loadedUrls.last().substringAfter("onNetworkChanged(").substringBefore(")")

    @Test
    fun networkCallbackTellsThePageUntilDestroyed() {
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities)
        // single() fails unless the plug-in registered exactly one callback.
        val callback = shadowOf(connectivityManager).networkCallbacks.single()
        callback.onAvailable(network)
        // Page loads are launched on the main scope, so the looper must run before the URL is
        // read.
        idle()
        assertEquals("""{"type":"wifi","isConnect":true}""", pageEvent())
        callback.onLost(network)
        idle()
        assertEquals("""{"isConnect":false}""", pageEvent())
        // destroy runs HostActivity.onDestroy, which calls the plug-in's onDestroy.
        controller.destroy()
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }

    @Test
    fun receiverOnOldAndroidTellsThePageUntilDestroyed() {
        // A second plug-in, apart from activity.plugin, which already took the callback path
        // during setup.
        val plugin = MiscPlugin()
        // SDK_INT is lowered only around privateInitialize, so that this plug-in takes the
        // receiver path. finally restores it even if initialization throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            plugin.privateInitialize(activity, activity, activity.webView)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        // The receiver's event puts isConnect before type, in the opposite order from the
        // callback's event.
        assertEquals("""{"isConnect":true,"type":"cellular"}""", pageEvent())
        plugin.onDestroy()
        assertTrue(shadowOf(activity.application).registeredReceivers.none { it.broadcastReceiver is NetworkChangeReceiver })
    }
}
