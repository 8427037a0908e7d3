/*
 * Describes one remote device record that Gson fills from upper-case JSON keys; every property is
 * nullable, so any key absent from the payload is left null.
 */
package net.pelrevex.display4.io.model

import com.google.gson.annotations.SerializedName

data class REMOTEDS(
    @SerializedName("CODE") val code: String?,
    @SerializedName("DISPLAY") val display: List<Any?>?,
    @SerializedName("ID") val id: String?,
    @SerializedName("MAC") var mac: String?,
    @SerializedName("MANUFACTURER") var manufacturer: String?,
    @SerializedName("MODEL") var model: String?,
    @SerializedName("NAME") val name: String?,
    @SerializedName("TAG") var tag: String?
)
