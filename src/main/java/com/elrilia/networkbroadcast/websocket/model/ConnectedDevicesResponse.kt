package com.elrilia.networkbroadcast.websocket.model

/** Reply of `GET internal/connected-devices`; nothing in the app reads its content. */
class ConnectedDevicesResponse
