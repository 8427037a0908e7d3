/*
 * Same shape as QRCAMPAIGNJSON; property names match the uppercase JSON keys directly.
 */
package net.pelrevex.display4.io.model

data class PCAMPAIGN(
    val FIXTURE: List<Any?>?,
    val REMOTEDS: List<Any?>?,
    val STRICT: Boolean?
)
