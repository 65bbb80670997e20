// Stand-in for Matrix Mobile's CallbackContext: hands each answer of a plug-in call, as the JSON
// that the page gets, to whoever made the call.
package matrix.mobile.view.core

import org.json.JSONObject

class CallbackContext(private val onAnswer: (JSONObject) -> Unit) {
    fun success() = onAnswer(JSONObject().put("status", "success"))

    fun success(data: JSONObject) = onAnswer(JSONObject().put("status", "success").put("data", data))

    fun error(statusModel: CallbackStatusModel, message: String) =
        onAnswer(JSONObject().put("status", "error").put("code", statusModel.code).put("message", message))

    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)
}
