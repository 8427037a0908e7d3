package net.pelrevex.display4.io.model

/**
 * The var fields feed hashCode, so mutating one breaks HashSet or HashMap lookups.
 */
data class DISPLAY(
    val CODE: String?,
    val ID: String?,
    var MAC: String?,
    var MANUFACTURER: String?,
    var MODEL: String?,
    val MODELNAME: String?,
    val NAME: String?,
    val SKU: String?,
    var TAG: String?,
    var TYPE: String?,
    var POLICY_ID: String?
)
