/*
 * Matches PCAMPAIGN field for field; the lists stay untyped and STRICT stays nullable.
 */
package net.pelrevex.display4.io.model

data class QRCAMPAIGNJSON(
    val FIXTURE: List<Any?>?,
    val REMOTEDS: List<Any?>?,
    val STRICT: Boolean?
)
