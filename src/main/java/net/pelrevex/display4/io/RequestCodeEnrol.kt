/*
 * Enrolment request body with upper-case JSON keys, so da is sent as ENROLMENTCODE alongside
 * manufacturer and model.
 */
package net.pelrevex.display4.io

import com.google.gson.annotations.SerializedName

data class RequestCodeEnrol(
    @SerializedName("ENROLMENTCODE") val da: String,
    @SerializedName("MANUFACTURER") val manufacturer: String,
    @SerializedName("MODEL") val model: String
)
