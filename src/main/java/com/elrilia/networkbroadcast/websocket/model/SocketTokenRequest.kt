package com.elrilia.networkbroadcast.websocket.model

/** Body of `POST mobile/socket-token`: the device the socket token is asked for. */
data class SocketTokenRequest(val deviceId: String)
