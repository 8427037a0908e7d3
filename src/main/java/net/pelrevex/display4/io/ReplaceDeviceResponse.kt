package net.pelrevex.display4.io

import n8.g_2

/**
 * Reply to a replace-device call, with its payload in result.
 */
@g_2
data class ReplaceDeviceResponse(
    val success: Boolean,
    val message: String,
    val result: ResultData
)
