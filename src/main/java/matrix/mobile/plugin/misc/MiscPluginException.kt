package matrix.mobile.plugin.misc

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

internal class MiscPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: MiscPluginError? = null,
    message: String? = null
) : Exception(message) {
    fun getStatusModel(): CallbackStatusModel = callbackStatus?.statusModel
        ?: pluginError?.statusModel
        ?: CallbackStatus.UNKNOWN.statusModel

    fun errorMessage(): String = message
        ?: callbackStatus?.errorMsg
        ?: pluginError?.errorMsg
        ?: ""
}
