package net.pelrevex.display4.io.model

/**
 * DISPLAYDS and SCHEDULED hold untyped elements; readers must cast each item.
 */
data class FIXTURE(
    val CODE: String?,
    val DISPLAY: List<DISPLAY>?,
    val DISPLAYDS: List<Any>?,
    val ID: String?,
    val NAME: String?,
    val SCHEDULED: List<Any>?
)
