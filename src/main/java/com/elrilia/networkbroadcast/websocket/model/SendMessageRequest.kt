package com.elrilia.networkbroadcast.websocket.model

/** Body of `POST internal/send-message`; nothing in the app sends one. */
class SendMessageRequest
