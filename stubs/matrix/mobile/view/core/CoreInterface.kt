// Stand-in for Matrix Mobile's CoreInterface: the app's activity as the plug-ins see it.
package matrix.mobile.view.core

import android.content.Intent
import matrix.mobile.base.plugin.MatrixMobilePlugin

interface CoreInterface {
    /** Starts the activity and later hands its result to [plugin]'s onActivityResult. */
    fun startActivityForResult(plugin: MatrixMobilePlugin, intent: Intent, requestCode: Int)
}
