/*
 * Older broadcast path for network changes. It reads the active network on each
 * CONNECTIVITY_ACTION broadcast and sends MiscPlugin the same JSON shape that
 * NetworkChangeCallback sends.
 */
package matrix.mobile.plugin.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import org.json.JSONObject

internal class NetworkChangeReceiver(
    private val connectivityManager: ConnectivityManager,
    private val plugin: MiscPlugin
) : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action becomes an empty string, so it never matches and is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION == (intent?.action ?: "")) {
            val isConnected: Boolean = connectivityManager.activeNetworkInfo?.isConnected ?: false
            // When there is no active network, the type is null and falls through to "none".
            val networkType: String = when (connectivityManager.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                else -> "none"
            }
            val data = JSONObject()
            data.put("isConnect", isConnected)
            // The type is added only when connected. For example, with no active network the
            // payload is just isConnect false.
            if (isConnected) {
                data.put("type", networkType)
            }
            plugin.onNetworkChanged(data)
        }
    }
}
