/*
 * Shows a Material alert dialog built from a MiscDialogModel and sends button taps to the caller's
 * two lambdas. The shared builder is set up and shown inside a coroutine on the main dispatcher,
 * so show may be called from any thread.
 */
package matrix.mobile.plugin.misc

import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MiscDialog(
    private val dialogBuilder: MaterialAlertDialogBuilder,
    private val matrixMobileScope: CoroutineScope
) {
    fun show(
        dataModel: MiscDialogModel,
        negativeEvent: (dialog: DialogInterface) -> Unit,
        positiveEvent: (dialog: DialogInterface) -> Unit
    ) {
        matrixMobileScope.launch(Dispatchers.Main) {

            // The builder is kept across calls, so every field is set again each time, including
            // the negative button.
            dialogBuilder.apply {
                setTitle(dataModel.title)
                setMessage(dataModel.message)
                setPositiveButton(dataModel.positiveButtonText) { dialog, _ -> positiveEvent(dialog) }
                dataModel.negativeButtonText?.let {
                    setNegativeButton(it) { dialog, _ ->
                        negativeEvent(dialog)
                    }
                } ?: setNegativeButton(null, null)
                setCancelable(dataModel.isCancelable)
            }
            val alertDialog = dialogBuilder.show()
            // The null-checks let this step pass when no dialog or no negative button exists.
            alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.clearFocus()
        }
    }
}
