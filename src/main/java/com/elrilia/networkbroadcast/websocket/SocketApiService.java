/*
 * Declares three Retrofit HTTP calls in suspend form, each taking a Continuation and returning
 * Object: posting a token request to get a socket token, getting the connected devices, and
 * posting a message whose reply stays a raw Gson JsonObject.
 */
package com.elrilia.networkbroadcast.websocket;

import com.google.gson.JsonObject;
import com.elrilia.networkbroadcast.websocket.model.ConnectedDevicesResponse;
import com.elrilia.networkbroadcast.websocket.model.SendMessageRequest;
import com.elrilia.networkbroadcast.websocket.model.SocketTokenRequest;
import com.elrilia.networkbroadcast.websocket.model.SocketTokenResponse;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SocketApiService {
    @POST("mobile/socket-token")
    Object getSocketToken(@Body SocketTokenRequest socketTokenRequest, Continuation<? super SocketTokenResponse> continuation);

    @GET("internal/connected-devices")
    Object getConnectedDevices(Continuation<? super ConnectedDevicesResponse> continuation);

    @POST("internal/send-message")
    Object sendMessage(@Body SendMessageRequest sendMessageRequest, Continuation<? super JsonObject> continuation);
}
