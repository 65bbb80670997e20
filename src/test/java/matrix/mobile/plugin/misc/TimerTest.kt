/*
 * Checks startTimer, stopTimer and stopTimerAll with real sleeps. The timers run on their own
 * threads and post page loads to the main looper, so runFor sleeps, idles and then reads
 * loadedUrls. Every start uses a 20 ms period and an expire function that names its id.
 */
package matrix.mobile.plugin.misc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerTest : PluginHost() {

    /** Lets the timers' threads run for [millis] ms and the page take what they posted. */
    private fun runFor(millis: Long): List<String> {
        Thread.sleep(millis)
        idle()
        return activity.loadedUrls.toList()
    }

    /** Lets a post already on its way land, then checks that no timer loads anything more. */
    private fun assertNoMoreLoads() {
        val loaded = runFor(50).size
        // An equal count after another 200 ms means that no timer is still loading.
        assertEquals(loaded, runFor(200).size)
    }

    private fun start(id: String, mode: String) =
        call("startTimer", """{"id":"$id","mode":"$mode","period":20,"expireFunction":"expired('$id')"}""")

    @Test
    fun onceTimerCallsTheExpireFunctionOnce() {
        assertEquals("""{"Timer id":"t1","Timer Mode":"once"}""", start("t1", "once")?.getJSONObject("data").toString())
        // A once timer with a 20 ms period must load "javascript:" plus its expire function
        // exactly once in 300 ms.
        assertEquals(listOf("javascript:expired('t1')"), runFor(300))
    }

    @Test
    fun stopTimerStopsARepeatingTimer() {
        start("t2", "repeat")
        // Started twice under one id. No loads follow the single stopTimer, so the second start
        // must not leave a second timer running.
        start("t2", "repeat")
        assertTrue(runFor(300).size >= 2)
        assertEquals("success", call("stopTimer", """{"id":"t2"}""")?.getString("status"))
        assertNoMoreLoads()
        // A second stop of the same id answers -3, INVALID_PARAM, naming the id.
        assertError(-3, "t2 is not started.", call("stopTimer", """{"id":"t2"}"""))
    }

    @Test
    fun stopTimerAllStopsEveryTimer() {
        start("a", "repeat")
        start("b", "repeat")
        assertEquals("success", call("stopTimerAll")?.getString("status"))
        assertNoMoreLoads()
    }

    @Test
    fun onDestroyStopsTheTimers() {
        start("c", "repeat")
        // destroy reaches the plug-in's onDestroy through HostActivity, and that alone must stop
        // the running timer.
        controller.destroy()
        assertNoMoreLoads()
    }
}
