/*
 * Holds DISPLAY and FIXTURE as plain strings, read from same-named JSON keys.
 */
package net.pelrevex.display4.io.model

data class QRCAMPAIGN(
    val DISPLAY: String?,
    val FIXTURE: String?
)
