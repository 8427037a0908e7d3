package net.pelrevex.display4.io.model

data class LOCATION(
    val ACCESS: Int?,
    val ADDRESS: String?,
    val CAMPAIGNS: List<Any?>?,
    val CODE: String?,
    val CONTROLLER: List<Any?>?,
    val ECODE_HASH: String?,
    val FIXTURE: List<FIXTURE?>?,
    val HIDETAG: Boolean?,
    val ID: String?,
    val KEY: String?,
    val NAME: String?,
    val PCAMPAIGN: PCAMPAIGN?,
    val QRCAMPAIGN: QRCAMPAIGN?,
    val QRCAMPAIGN_JSON: QRCAMPAIGNJSON?,
    val REMOTEDS: List<REMOTEDS?>?,
    val SENSORPAD: List<Any?>?,
    val SKU: List<SKU?>?,
    val VER: String?
) {
    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it, and a
     * copy starts with null.
     */
    var VERCURR: String? = null
}
