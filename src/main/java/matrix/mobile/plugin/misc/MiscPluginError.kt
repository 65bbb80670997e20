/*
 * Error statuses for the plug-in's own failures, codes -1001 and -1002, each paired with a default
 * message.
 */
package matrix.mobile.plugin.misc

import matrix.mobile.view.core.CallbackStatusModel

internal enum class MiscPluginError(val statusModel: CallbackStatusModel, val errorMsg: String) {
    TURN_ON_SETTING_FAIL(CallbackStatusModel(-1001), "Failed to turn on the setting."),
    GET_CONTACT_INFO_FAIL(CallbackStatusModel(-1002), "Failed to get the contact info.")
}
