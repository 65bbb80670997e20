/*
 * Checks settingStatus for wifi, data and gps. A setting that is on answers success. One that is
 * off, with open true, shows a dialog whose positive button opens that setting's screen and
 * answers success. The negative button, open false and an unknown type each answer an error.
 * Buttons are clicked on Robolectric's latest dialog, and the looper is idled so answers posted
 * from the clicks arrive.
 */
package matrix.mobile.plugin.misc

import android.content.Context
import android.content.DialogInterface
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingStatusTest : PluginHost() {

    private fun turnWifi(on: Boolean) {
        (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = on
    }

    /**
     * Returns the dialog so that the caller can still check its message after the click.
     */
    private fun clickDialog(button: Int): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        idle()
        return dialog
    }

    @Test
    fun settingThatIsOnAnswersSuccess() {
        turnWifi(true)
        // The test puts the mobile data state in the secure setting "mobile_data": 1 for on here,
        // 0 for off below.
        Settings.Secure.putInt(activity.contentResolver, "mobile_data", 1)
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        for (type in listOf("wifi", "data", "gps")) {
            // The type is the assertion message, so a failure names the setting that did not
            // answer success.
            assertEquals(type, "success", call("settingStatus", """{"type":"$type"}""")?.getString("status"))
        }
    }

    @Test
    fun wifiOffAsksAndOkOpensTheSettings() {
        turnWifi(false)
        call("settingStatus", """{"type":"wifi","open":true}""")
        val dialog = clickDialog(DialogInterface.BUTTON_POSITIVE)
        // No message was given, so the expected text is the action_setting string formatted with
        // "WIFI".
        assertEquals(activity.getString(R.string.action_setting, "WIFI"), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertEquals("success", answers.single().getString("status"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun dataAndGpsOffOpenTheirOwnSettingsWithTheGivenMessage() {
        Settings.Secure.putInt(activity.contentResolver, "mobile_data", 0)
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Each type is paired with the settings screen its positive button must start.
        for ((type, screen) in listOf("data" to Settings.ACTION_DATA_USAGE_SETTINGS, "gps" to Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            call("settingStatus", """{"type":"$type","open":true,"message":"Turn $type on"}""")
            val dialog = clickDialog(DialogInterface.BUTTON_POSITIVE)
            assertEquals("Turn $type on", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
            assertEquals(screen, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test
    fun dialogShownAgainWithoutANegativeButtonHasNone() {
        // Built on the plug-in's coroutine scope, so the dialog's work runs on the main looper and
        // needs the idle below.
        val dialog = MiscDialog(MaterialAlertDialogBuilder(activity), activity.plugin.matrixMobileScope)
        dialog.show(MiscDialogModel(positiveButtonText = "OK", negativeButtonText = "No"), {}, {})
        dialog.show(MiscDialogModel(positiveButtonText = "OK", negativeButtonText = null), {}, {})
        idle()
        // The second show leaves out the negative text, so the reused dialog must hide the
        // negative button that the first show had set.
        assertEquals(View.GONE, (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun settingThatStaysOffIsAnError() {
        turnWifi(false)
        call("settingStatus", """{"type":"wifi","open":true}""")
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        // The negative button answers -1001 with just the type's label, "WIFI", and starts no
        // screen.
        assertError(-1001, "WIFI", answers.last())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // With open false no dialog is shown, and the answer comes at once with " open option is
        // false." added.
        assertError(-1001, "WIFI. open option is false.", call("settingStatus", """{"type":"wifi","open":false}"""))
        // An unknown type answers -4, INVALID_PARAM_TYPE, with the type name followed by "
        // Invalid".
        assertError(-4, "bluetooth Invalid", call("settingStatus", """{"type":"bluetooth","open":true}"""))
    }
}
