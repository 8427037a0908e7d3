/*
 * Stand-in for the vendor backend, written for local runs and tests only. It is not the vendor's
 * server: a plain HTTP server on loopback that answers the app's backend calls from the state in
 * BackendState, loaded from stubs/backend/backend-data.json.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Serves, under any path prefix the app's host setting adds:
 * <ul>
 * <li>POST .../api/?_op=enrolment_info, enrolment_update, clientalert, get_provisioned,
 * conscampaignreport, campaign_info (the operation is read from _op, whatever folder precedes "api/")</li>
 * <li>POST .../manager-location10.php (LocationSync)</li>
 * <li>POST .../codeEnrol, .../updateEnrollment, .../sendPushToDevice (Retrofit ApiClient) and
 * .../enrollment-swap-external (MainViewModel)</li>
 * <li>POST .../mobile/socket-token (SocketApiService)</li>
 * <li>GET or HEAD .../files/NAME: the file NAME under stubs/backend/files/</li>
 * </ul>
 * App-level failures answer 200 with SUCCESS false (or the caller's own failure field), as the
 * callers expect; a body that is not JSON answers 400 and an unknown path 404.
 */
public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendState state;
    private final File filesDir;

    private BackendServer(HttpServer server, ExecutorService executor, BackendState state, File filesDir) {
        this.server = server;
        this.executor = executor;
        this.state = state;
        this.filesDir = filesDir;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes any free port (see getPort). Files are served
     * from the folder "files" beside dataFile.
     */
    public static BackendServer start(int port, File dataFile) throws IOException {
        return start(port, dataFile, null);
    }

    /**
     * As start(port, dataFile), over https with the given TLS context when it is not null (the
     * app downloads its updates over https only).
     */
    public static BackendServer start(int port, File dataFile, SSLContext tls) throws IOException {
        BackendState state = BackendState.load(dataFile);
        File filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer http;
        if (tls == null) {
            http = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            http = https;
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        BackendServer backend = new BackendServer(http, executor, state, filesDir);
        http.createContext("/", backend::handle);
        http.setExecutor(executor);
        http.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:PORT/" ("https://" when started with TLS), the base the app's hosts
     * should point at.
     */
    public String getBaseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort() + "/";
    }

    /**
     * The live state: recorded alerts, reports, pushes and requests, and the stored locations.
     */
    public BackendState getState() {
        return state;
    }

    public File getFilesDir() {
        return filesDir;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = queryParam(ex.getRequestURI().getRawQuery(), "_op");
            String method = ex.getRequestMethod();

            int files = path.indexOf("/files/");
            if (files >= 0 && (method.equals("GET") || method.equals("HEAD"))) {
                sendFile(ex, path.substring(files + "/files/".length()), method.equals("HEAD"));
                return;
            }
            if (!method.equals("POST")) {
                sendJson(ex, 405, error("use POST"));
                return;
            }

            JsonObject body;
            try {
                JsonElement parsed = JsonParser.parseString(readBody(ex.getRequestBody()));
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null) {
                sendJson(ex, 400, error("body is not a JSON object"));
                return;
            }

            JsonObject reply = null;
            if (op != null && path.replaceAll("/+$", "").endsWith("api")) {
                switch (op) {
                    case "enrolment_info": reply = state.enrolmentInfo(body); break;
                    case "enrolment_update": reply = state.enrolmentUpdate(body); break;
                    case "clientalert": reply = state.clientAlert(body); break;
                    case "get_provisioned": reply = state.getProvisioned(body); break;
                    case "conscampaignreport": reply = state.campaignReport(body); break;
                    case "campaign_info": reply = state.campaignInfo(body); break;
                    default: break;
                }
            } else if (path.endsWith("/manager-location10.php")) {
                reply = state.managerLocation(body);
            } else if (path.endsWith("/codeEnrol")) {
                reply = state.codeEnrol(body);
            } else if (path.endsWith("/updateEnrollment")) {
                reply = state.enrolmentUpdate(body);
            } else if (path.endsWith("/sendPushToDevice")) {
                reply = state.sendPush(body);
            } else if (path.endsWith("/enrollment-swap-external")) {
                reply = state.swapScheduler(body);
            } else if (path.endsWith("/mobile/socket-token")) {
                if (!state.acceptsSocketKey(ex.getRequestHeaders().getFirst("Authorization"))) {
                    sendJson(ex, 401, error("invalid API key"));
                    return;
                }
                reply = state.socketToken(body);
                if (reply == null) {
                    sendJson(ex, 400, error("deviceId required"));
                    return;
                }
            }
            if (reply == null) {
                sendJson(ex, 404, error("no such endpoint: " + path + (op != null ? "?_op=" + op : "")));
                return;
            }
            sendJson(ex, 200, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, String name, boolean headOnly) throws IOException {
        File root = filesDir.getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        // refuses names that leave the files folder ("../")
        if (name.isEmpty() || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            sendJson(ex, 404, error("no such file: " + name));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        if (headOnly) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject reply) throws IOException {
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("SUCCESS", false);
        o.addProperty("ERROR", message);
        return o;
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null)
            return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            if (key.equals(name))
                return eq >= 0 ? java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    /**
     * Usage: BackendServer [port [data-file]]; port 8089 and stubs/backend/backend-data.json by
     * default. Listens on 127.0.0.1 only.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/backend-data.json");
        BackendServer backend = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend stand-in on " + backend.getBaseUrl() + " (data " + data.getPath() + ")");
    }
}
