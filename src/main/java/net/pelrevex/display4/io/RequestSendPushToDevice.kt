/*
 * Push message payload holding a target, a priority and extra data.
 */
package net.pelrevex.display4.io

data class RequestSendPushToDevice(
    val to: String,
    val priority: String,
    val data: DataExtrasPush
)
