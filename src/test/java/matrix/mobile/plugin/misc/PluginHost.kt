/*
 * Each test gets a freshly set-up HostActivity. call sends one action, runs the main looper and
 * returns the newest answer. Answers that arrive later, from dialogs or activity results, are read
 * from answers.
 */
package matrix.mobile.plugin.misc

import android.os.Looper
import matrix.mobile.example.HostActivity
import matrix.mobile.view.core.CallbackContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs MiscPlugin in the example host and keeps what it answers. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHost {
    lateinit var controller: ActivityController<HostActivity>
    lateinit var activity: HostActivity
    /**
     * Holds every answer of the test in arrival order and is never cleared between calls.
     */
    val answers = mutableListOf<JSONObject>()

    @Before
    fun startHost() {
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = controller.get()
    }

    fun call(action: String, rawArgs: String = ""): JSONObject? {
        activity.plugin.execute(action, rawArgs, CallbackContext { answers += it })
        idle()
        // lastOrNull gives the previous call's answer when this call has not answered yet, as with
        // getContacts waiting for a pick. It gives null when nothing has answered at all.
        return answers.lastOrNull()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null answer fails at the first check, since "error" never equals null.
     */
    fun assertError(code: Int, message: String, answer: JSONObject?) {
        assertEquals("error", answer?.getString("status"))
        assertEquals(code, answer?.getInt("code"))
        assertEquals(message, answer?.getString("message"))
    }
}
