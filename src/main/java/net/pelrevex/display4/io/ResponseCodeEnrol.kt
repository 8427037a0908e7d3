package net.pelrevex.display4.io

import net.pelrevex.display4.io.model.LOCATION
import net.pelrevex.display4.io.model.PAYLOAD

/**
 * Every field is nullable, so callers must null-check each one, SUCCESS included.
 */
data class ResponseCodeEnrol(
    val LOCATION: List<LOCATION>?,
    val SUCCESS: Boolean?,
    val PAYLOAD: PAYLOAD?,
    val KEYID: String?,
    val SIGNATURE: String?
)
