/*
 * Gson maps SUCCESS and the two hash keys into nullable properties, so any key that is absent
 * stays null.
 */
package net.pelrevex.display4.io

import com.google.gson.annotations.SerializedName

data class ResponseBase (
    @SerializedName("SUCCESS") val success: Boolean?,
    @SerializedName("ECODE_HASH") val ecodeHash: String?,
    @SerializedName("MANAGER_HASH") val managerHash: String?
)
