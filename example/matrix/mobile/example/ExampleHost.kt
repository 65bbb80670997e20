// Example host's start: runs the calls given in -Dcalls ("action {json}; action {json}; ...")
// through HostActivity under Robolectric and prints each answer, started intent and loaded JavaScript.
package matrix.mobile.example

import android.os.Looper
import matrix.mobile.view.core.CallbackContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so HostActivity.onCreate
        // has already initialized the plug-in before any call runs.
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = controller.get()
        // The property is split on ";", each piece is trimmed and blank pieces are dropped. For
        // example, "stopTimerAll; ;" gives one call, and a missing property gives no calls.
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            // The action is the text before the first space. The arguments are the text after it,
            // or "" when there is no space, as in "stopTimerAll".
            val action = call.substringBefore(" ")
            println("> $call")
            if (!activity.plugin.execute(action, call.substringAfter(" ", ""), CallbackContext { println("  answer: $it") })) println("  not handled")
            // Runs what the call posted to the main looper, such as loadPostUrl's launches, before
            // the intents and pages are read.
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                // nextStartedActivity removes each intent it returns, so this loop drains every
                // intent the call started and stops at null.
                val intent = shadowOf(activity).nextStartedActivity ?: break
                println("  intent: ${intent.action} ${intent.data} type=${intent.type} flags=${intent.flags} extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
            }
            activity.loadedUrls.forEach { println("  page: $it") }
            // Cleared so that the next call prints only the pages it loaded itself.
            activity.loadedUrls.clear()
        }
        controller.destroy()
    }
}
