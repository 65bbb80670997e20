// Stand-in for Matrix Mobile's CallbackStatus: the framework's error statuses.
package matrix.mobile.view.core

enum class CallbackStatus(val statusModel: CallbackStatusModel, val errorMsg: String) {
    UNKNOWN(CallbackStatusModel(-1), "Unknown error."),
    EXCEPTION(CallbackStatusModel(-2), "An exception occurred."),
    INVALID_PARAM(CallbackStatusModel(-3), "Invalid parameter."),
    INVALID_PARAM_TYPE(CallbackStatusModel(-4), "Invalid parameter type."),
    JSON_PARSING_FAILED(CallbackStatusModel(-5), "JSON parsing failed.")
}
