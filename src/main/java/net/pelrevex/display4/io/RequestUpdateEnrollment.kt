/*
 * Enrollment update body whose JSON keys differ from some property names: charging is sent as
 * SCHEDULED, status as dds, and location as a LOCATION list.
 */
package net.pelrevex.display4.io

import com.google.gson.annotations.SerializedName
import net.pelrevex.display4.io.model.LOCATION

data class RequestUpdateEnrollment(
    @SerializedName("ENROLMENTCODE") val da: String,
    @SerializedName("DEBUG") val debug: Boolean,
    @SerializedName("SCHEDULED") val charging: Boolean,
    @SerializedName("BOOTCOUNT") val bootCount: Int,
    @SerializedName("dds") val status: Int,
    @SerializedName("LOCATION") val location: List<LOCATION>
)
