// Stand-in for Matrix Mobile's CoreWebView: the web view that holds the app's pages.
package matrix.mobile.view.core

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebView

open class CoreWebView(context: Context) : WebView(context) {
    val resourceApi: ResourceApi? = ResourceApi(context)

    class ResourceApi(private val context: Context) {
        fun getMimeType(uri: Uri): String? =
            if (uri.scheme == "content") {
                context.contentResolver.getType(uri)
            } else {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            }
    }
}
