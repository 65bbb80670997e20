/*
 * JSON-mapped settings for MiscDialog; the keys match the property names.
 */
package matrix.mobile.plugin.misc

import com.google.gson.annotations.SerializedName

/**
 * A null negativeButtonText makes MiscDialog show no negative button. positiveButtonText is passed
 * to setPositiveButton as it is.
 */
internal data class MiscDialogModel(
    @SerializedName("title") val title: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("positiveButtonText") val positiveButtonText: String?,
    @SerializedName("negativeButtonText") val negativeButtonText: String?,
    @SerializedName("isCancelable") val isCancelable: Boolean = false
)
