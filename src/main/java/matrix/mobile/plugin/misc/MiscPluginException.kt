/*
 * Carries a plugin error whose status and text come from the first available source.
 */
package matrix.mobile.plugin.misc

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

internal class MiscPluginException(
    val callbackStatus: CallbackStatus? = null,
    val errorStatus: MiscPluginError? = null,
    errorDescription: String? = null
) : Exception(errorDescription) {
    /**
     * A callbackStatus takes priority over errorStatus, and UNKNOWN is used when neither is set.
     */
    val statusModel: CallbackStatusModel get() = callbackStatus?.statusModel
        ?: errorStatus?.statusModel
        ?: CallbackStatus.UNKNOWN.statusModel

    /**
     * For example, with no description and only errorStatus set, that status's errorMsg is
     * returned.
     */
    fun errorMessage(): String = message
        ?: callbackStatus?.errorMsg
        ?: errorStatus?.errorMsg
        ?: ""
}
