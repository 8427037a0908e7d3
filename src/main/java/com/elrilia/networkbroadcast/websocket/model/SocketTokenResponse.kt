package com.elrilia.networkbroadcast.websocket.model

/** Reply of `POST mobile/socket-token`: the token for the Socket.IO auth and its lifetime in seconds. */
data class SocketTokenResponse(val token: String?, val expiresIn: Long?)
