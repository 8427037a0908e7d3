/*
 * Holds a success flag, a message and result data, and @Keep preserves the class through code
 * shrinking.
 */
package net.pelrevex.display4.io

import androidx.annotation.Keep

@Keep
data class ReplaceDeviceResponse(
    val success: Boolean,
    val message: String,
    val result: ResultData
)
