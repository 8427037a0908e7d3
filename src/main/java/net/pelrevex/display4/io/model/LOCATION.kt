/*
 * Maps a JSON object with uppercase keys onto camelCase properties through Gson. Nested PCAMPAIGN,
 * QRCAMPAIGN, QRCAMPAIGNJSON, FIXTURE, REMOTEDS and SKU entries deserialize into their own
 * classes, while lists typed Any? keep whatever raw values Gson produces.
 */
package net.pelrevex.display4.io.model

import com.google.gson.annotations.SerializedName

data class LOCATION(
    @SerializedName("ACCESS") val access: Int?,
    @SerializedName("ADDRESS") val address: String?,
    @SerializedName("CAMPAIGNS") val campaigns: List<Any?>?,
    @SerializedName("CODE") val code: String?,
    @SerializedName("CONTROLLER") val controller: List<Any?>?,
    @SerializedName("ECODE_HASH") val ecodeHash: String?,
    @SerializedName("FIXTURE") val fixture: List<FIXTURE>?,
    @SerializedName("HIDETAG") val hideTag: Boolean?,
    @SerializedName("ID") val id: String?,
    @SerializedName("KEY") val key: String?,
    @SerializedName("NAME") val name: String?,
    @SerializedName("PCAMPAIGN") val pcampaign: PCAMPAIGN?,
    @SerializedName("QRCAMPAIGN") val qrcampaign: QRCAMPAIGN?,
    @SerializedName("QRCAMPAIGN_JSON") val qrcampaignJson: QRCAMPAIGNJSON?,
    @SerializedName("REMOTEDS") val remoteds: List<REMOTEDS>?,
    @SerializedName("SENSORPAD") val sensorpad: List<Any?>?,
    @SerializedName("SKU") val sku: List<SKU?>?,
    @SerializedName("VER") val ver: String?
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it, and as a
     * var it can be set after parsing.
     */
    @SerializedName("VERCURR") var vercurr: String? = null
}
