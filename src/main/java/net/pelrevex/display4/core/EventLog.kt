package net.pelrevex.display4.core

import app.campaign.PreferencesManager

/**
 * Screen and button events the campaign pages log through WebBridge: each goes to the realtime
 * log queue with its code (17-22), its time and "campaign id:data".
 */
class EventLog {
    fun add(time: Long, mediaId: Int, code: Int, data: String) {
        PreferencesManager.getInstance().addRealtimeLog(code, time, "$mediaId:$data")
    }
}
