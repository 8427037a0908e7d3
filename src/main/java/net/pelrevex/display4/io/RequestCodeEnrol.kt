package net.pelrevex.display4.io

/**
 * Enrolment request: the code plus device manufacturer and model.
 */
data class RequestCodeEnrol(
    val ENROLMENTCODE: String,
    val MANUFACTURER: String,
    val MODEL: String
)
