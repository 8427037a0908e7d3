/*
 * Describes a fixture and its displays from upper-case JSON keys. DISPLAYDS and SCHEDULED are
 * untyped lists, so Gson fills them with generic maps, lists or primitives.
 */
package net.pelrevex.display4.io.model

import com.google.gson.annotations.SerializedName

data class FIXTURE(
    @SerializedName("CODE") val code: String?,
    @SerializedName("DISPLAY") val display: List<DISPLAY>?,
    @SerializedName("DISPLAYDS") val displayDs: List<Any>?,
    @SerializedName("ID") val id: String?,
    @SerializedName("NAME") val name: String?,
    @SerializedName("SCHEDULED") val scheduled: List<Any>?
)
