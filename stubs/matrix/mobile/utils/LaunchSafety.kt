// Stand-in for Matrix Mobile's launchSafety: launches a block and hands what it throws to a handler.
package matrix.mobile.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchSafety(block: suspend CoroutineScope.() -> Unit, exceptionHandler: (Throwable) -> Unit) =
    launch {
        try {
            block()
        } catch (e: Exception) {
            exceptionHandler(e)
        }
    }
