// Stand-in for Matrix Mobile's CallbackStatusModel: the status code that an error answer carries.
package matrix.mobile.view.core

data class CallbackStatusModel(val code: Int)
