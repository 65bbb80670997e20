/*
 * Turns connectivity callbacks into JSON and passes them to MiscPlugin.onNetworkChanged. A
 * connected network reports isConnect true plus a type, and a lost network reports only isConnect
 * false.
 */
package matrix.mobile.plugin.misc

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import org.json.JSONObject

internal class NetworkChangeCallback(
    private val connectivityManager: ConnectivityManager,
    private val plugin: MiscPlugin
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val capabilities =
            connectivityManager.getNetworkCapabilities(network)
        // When the capabilities are null, the event is dropped and no report is sent.
        if (capabilities != null) {
            val type = when {
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
                // reports "wifi".
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "none"
            }
            val data = JSONObject()
            data.put("type", type)
            data.put("isConnect", true)
            plugin.onNetworkChanged(data)
        }
    }

    /**
     * The payload has no "type" key, which matches the receiver's disconnected payload.
     */
    override fun onLost(network: Network) {
        val data = JSONObject()
        data.put("isConnect", false)
        plugin.onNetworkChanged(data)
    }
}
