/*
 * Stand-in for the vendor's cloud socket, written for local runs and tests only; it is not the
 * vendor's server. A Socket.IO server (netty-socketio, Engine.IO v4, as socket.io-client 2.x
 * speaks) on 127.0.0.1 that, like the cloud host, also answers POST .../mobile/socket-token on the
 * same port, from the backend stand-in's BackendState. It accepts a connection only with a token
 * that state issued, keeps the auth each client sent (token, location_key) and emits the events a
 * run asks it to.
 */
package stubs.backend;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocketIoServer {

    private final SocketIOServer server;
    private final BackendState state;
    private final int port;
    private final List<Map<String, Object>> accepted = new ArrayList<>();

    private SocketIoServer(BackendState state, int port) {
        this.state = state;
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "socketToken", new TokenHandler());
            }
        });
        server.getNamespace("").addAuthTokenListener((auth, client) -> {
            Map<String, Object> sent = auth instanceof Map ? new LinkedHashMap<>((Map<String, Object>) auth) : new LinkedHashMap<>();
            if (state.getSocketTokenDevice(String.valueOf(sent.get("token"))) == null) {
                return new AuthTokenResult(false, Map.of("message", "invalid token"));
            }
            synchronized (accepted) {
                accepted.add(sent);
            }
            return AuthTokenResult.AuthTokenResultSuccess;
        });
    }

    /** Starts on 127.0.0.1; port 0 takes a free port (see getPort). */
    public static SocketIoServer start(int port, BackendState state) throws Exception {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
        }
        SocketIoServer socket = new SocketIoServer(state, port);
        socket.server.start();
        return socket;
    }

    public int getPort() {
        return port;
    }

    /** "http://127.0.0.1:PORT/", the value for Remote Config's websockets_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The auth of each accepted connection ({token, location_key}), oldest first. */
    public List<Map<String, Object>> getAcceptedAuth() {
        synchronized (accepted) {
            return new ArrayList<>(accepted);
        }
    }

    public int getClientCount() {
        return server.getAllClients().size();
    }

    /** Sends event to every connected client, with the JSON text as its data. */
    public void emit(String event, String json) throws Exception {
        server.getBroadcastOperations().sendEvent(event, new ObjectMapper().readValue(json, Object.class));
    }

    public void stop() {
        server.stop();
    }

    /** POST .../mobile/socket-token, answered as BackendServer answers it; other requests pass on. */
    private final class TokenHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)
                    || !new QueryStringDecoder(((FullHttpRequest) msg).uri()).path().endsWith("/mobile/socket-token")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            try {
                HttpResponseStatus status = HttpResponseStatus.OK;
                JsonObject reply = null;
                if (!state.acceptsSocketKey(req.headers().get(HttpHeaderNames.AUTHORIZATION))) {
                    status = HttpResponseStatus.UNAUTHORIZED;
                } else {
                    try {
                        JsonElement body = JsonParser.parseString(req.content().toString(StandardCharsets.UTF_8));
                        reply = body.isJsonObject() ? state.socketToken(body.getAsJsonObject()) : null;
                    } catch (RuntimeException e) {
                        reply = null;
                    }
                    if (reply == null) status = HttpResponseStatus.BAD_REQUEST;
                }
                if (reply == null) {
                    reply = new JsonObject();
                    reply.addProperty("error", status.reasonPhrase());
                }
                FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                        Unpooled.copiedBuffer(reply.toString(), StandardCharsets.UTF_8));
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
                res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, res.content().readableBytes());
                ctx.writeAndFlush(res);
            } finally {
                req.release();
            }
        }
    }

    /**
     * The backend stand-in on port args[0] and this socket on port args[1]; each line read from
     * standard input, "EVENT {json}", is emitted to the connected clients.
     */
    public static void main(String[] args) throws Exception {
        BackendServer backend = BackendServer.start(Integer.parseInt(args[0]), new File("stubs/backend/backend-data.json"));
        SocketIoServer socket = start(Integer.parseInt(args[1]), backend.getState());
        System.out.println("backend " + backend.getBaseUrl() + ", socket " + socket.getUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2) socket.emit(parts[0], parts[1]);
        }
        socket.stop();
        backend.stop();
    }
}
