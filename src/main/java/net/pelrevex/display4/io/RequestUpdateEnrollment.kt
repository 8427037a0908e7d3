package net.pelrevex.display4.io

import net.pelrevex.display4.io.model.LOCATION

/**
 * Enrolment update; LOCATION may hold zero or more entries.
 */
data class RequestUpdateEnrollment(
    val ENROLMENTCODE: String,
    val DEBUG: Boolean,
    val SCHEDULED: Boolean,
    val BOOTCOUNT: Int,
    val dds: Int,
    val LOCATION: List<LOCATION>
)
