package net.pelrevex.display4.io

/**
 * The data of a push sent to another device: the action, the sender's SCID, when, and extras.
 */
class DataExtrasPush {
    var action: String? = null
    var from: String? = null
    var timestamp: String? = null
    var extras: String? = null
}
