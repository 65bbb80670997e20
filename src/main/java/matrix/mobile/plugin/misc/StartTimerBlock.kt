/*
 * Suspend block that starts a java.util.Timer for the given timer data. It stores the timer in
 * plugin.timerMap under its id, then reports the id and mode to the callback.
 */
package matrix.mobile.plugin.misc

import java.util.Timer

import kotlinx.coroutines.CoroutineScope

import matrix.mobile.view.core.CallbackContext

import org.json.JSONObject

internal class StartTimerBlock(
    private val timerData: MiscPlugin.TimerData,
    private val plugin: MiscPlugin,
    private val callbackContext: CallbackContext
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A missing mode counts as a one-shot timer.
        val mode: String = timerData.mode ?: MiscPlugin.TIMER_MODE_ONCE
        val timer = Timer()

        // Repeat mode fires at once and then every period milliseconds. For example, a period of
        // 1000 fires at 0, 1000 and 2000 ms. Other modes fire once after period milliseconds.
        if (mode == MiscPlugin.TIMER_MODE_REPEAT) {
            timer.scheduleAtFixedRate(
                TimerExecutor(plugin.getWebView(), timerData.expireFunction),
                0,
                timerData.period
            )
        } else {
            timer.schedule(
                TimerExecutor(plugin.getWebView(), timerData.expireFunction),
                timerData.period
            )
        }

        // The id must be non-null. Reusing an id replaces the old timer, and that old timer is
        // cancelled.
        plugin.timerMap.put(timerData.id!!, timer)?.cancel()
        val timerJson = JSONObject()

        timerJson.put("Timer id", timerData.id)
        timerJson.put("Timer Mode", mode)

        callbackContext.success(timerJson)
    }
}
