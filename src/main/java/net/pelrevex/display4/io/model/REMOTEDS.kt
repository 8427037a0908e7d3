package net.pelrevex.display4.io.model

/**
 * Every field is nullable; only MAC, MANUFACTURER, MODEL and TAG are reassignable.
 */
data class REMOTEDS(
    val CODE: String?,
    val DISPLAY: List<Any?>?,
    val ID: String?,
    var MAC: String?,
    var MANUFACTURER: String?,
    var MODEL: String?,
    val NAME: String?,
    var TAG: String?
)
