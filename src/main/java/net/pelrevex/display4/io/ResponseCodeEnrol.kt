/*
 * Holds an enrolment response parsed by Gson. Each property maps an upper-case JSON key and is
 * nullable, so a missing key leaves null.
 */
package net.pelrevex.display4.io

import com.google.gson.annotations.SerializedName
import net.pelrevex.display4.io.model.LOCATION
import net.pelrevex.display4.io.model.PAYLOAD

data class ResponseCodeEnrol(
    @SerializedName("LOCATION") val location: List<LOCATION>?,
    @SerializedName("SUCCESS") val success: Boolean?,
    @SerializedName("PAYLOAD") val payload: PAYLOAD?,
    @SerializedName("KEYID") val keyId: String?,
    @SerializedName("SIGNATURE") val signature: String?
)
