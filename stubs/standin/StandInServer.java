/*
 * Each HTTP port in server.json gets its own HttpServer over one shared route table, and that
 * port's encryptConfig flag travels in each Request, so getSystemConfig answers with
 * LatScheme-encrypted JSON on some ports and plain JSON on others. serve looks a route up by exact
 * path, checks the timestamp and signature headers first for any /biz/ path, unwraps an Answer
 * into its status, and turns any exception into a 500 envelope; a String result is sent as is,
 * anything else through Gson. A fail envelope goes out with status 200 unless it is wrapped in an
 * Answer. Request headers are keyed in lower case and keep only their first value. startOnce keeps
 * the built server as the running one even when a port was taken, after stopping whatever part of
 * it had started.
 */
package standin;

import com.doo.lat.LatScheme;
import com.dradario.network.util.DecoderUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, on this machine's loopback: HTTPDNS (/resolve), the navigation
 * service (IM server lists of each app), the business API (getSystemConfig, ...), error records
 * and log uploads, and the IM TCP endpoint ({@link ImEndpoint}). It starts from the data files in
 * stubs/standin/data (or -Dstandin.data) and keeps what the app changes in memory.
 */
public class StandInServer {
    public interface Route {
        /** Returns the JSON answer of a request; the HTTP status comes with {@link Answer}. */
        Object handle(Request request) throws Exception;
    }

    public static final class Request {
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        public final boolean encryptConfig;

        Request(Map<String, String> query, String body, boolean encryptConfig) {
            this.query = query;
            this.body = body;
            this.encryptConfig = encryptConfig;
        }

        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** An answer with an HTTP status other than 200. */
    public static final class Answer {
        final int status;
        final Object body;

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static volatile StandInServer running;

    public final Gson gson = new Gson();
    public final File dataDir;
    public final JsonObject settings;
    public final JsonObject apps;
    public final List<JsonObject> errorRecords = new ArrayList<>();
    public final List<String> logUploads = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final List<HttpServer> httpServers = new ArrayList<>();
    final ImArea im;
    private ImEndpoint imEndpoint;

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        settings = read(new File(dataDir, "server.json")).getAsJsonObject();
        apps = read(new File(dataDir, "apps.json")).getAsJsonObject();
        routes.put("/resolve", this::resolve);
        routes.put("/nav/v1/imServerList", this::imServerList);
        routes.put("/biz/system/v2/getSystemConfig", this::systemConfig);
        routes.put("/biz/system/v1/sensitiveWords", request -> ok(settings.get("sensitiveWords")));
        routes.put("/biz/group/v1/activeConfiguration", request -> ok(settings.get("groupActiveConfiguration")));
        routes.put("/biz/user/v1/roleAuthority", request -> {
            JsonObject user = user(request.json().get("userUid").getAsString());
            return user == null ? fail(404, "unknown user") : ok(user.get("roleAuthority"));
        });
        routes.put("/record/error", request -> {
            synchronized (errorRecords) {
                errorRecords.add(request.json());
            }
            return ok(true);
        });
        routes.put("/logan/upload", request -> {
            synchronized (logUploads) {
                logUploads.add(request.body);
            }
            return ok(true);
        });
        im = new ImArea(this);
        QuickWebRoutes.register(this);
    }

    /** Answers the requests of one path. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in once in this process; when its ports are taken, the one already listening is used. */
    public static synchronized void startOnce() throws IOException {
        if (running != null) {
            return;
        }
        StandInServer server = new StandInServer(new File(System.getProperty("standin.data", "stubs/standin/data")));
        try {
            server.start();
        } catch (BindException e) {
            server.stop();
            System.out.println("stand-in: ports taken, using the stand-in already running (" + e.getMessage() + ")");
        }
        running = server;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stand-in: listening on 127.0.0.1, HTTP " + running.settings.get("httpPorts") + ", IM TCP " + running.settings.get("tcpPort"));
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        for (JsonElement element : settings.getAsJsonArray("httpPorts")) {
            JsonObject port = element.getAsJsonObject();
            boolean encrypt = port.get("encryptConfig").getAsBoolean();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port.get("port").getAsInt()), 0);
            httpServers.add(http);
            http.createContext("/", exchange -> serve(exchange, encrypt));
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        imEndpoint = new ImEndpoint(this, settings.get("tcpPort").getAsInt());
        imEndpoint.start();
    }

    public void stop() {
        for (HttpServer http : httpServers) {
            http.stop(0);
        }
        if (imEndpoint != null) {
            imEndpoint.stop();
        }
    }

    private void serve(HttpExchange exchange, boolean encrypt) throws IOException {
        int status = 200;
        Object body;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                status = 404;
                body = fail(404, "no such path");
            } else {
                Request request = new Request(parseQuery(exchange.getRequestURI().getRawQuery()),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), encrypt);
                exchange.getRequestHeaders().forEach((key, values) -> request.headers.put(key.toLowerCase(), values.get(0)));
                String path = exchange.getRequestURI().getPath();
                body = path.startsWith("/biz/") && !signed(request, path.substring("/biz/".length()))
                        ? new Answer(401, fail(401, "bad signature")) : route.handle(request);
                if (body instanceof Answer) {
                    status = ((Answer) body).status;
                    body = ((Answer) body).body;
                }
            }
        } catch (Exception e) {
            status = 500;
            body = fail(500, String.valueOf(e));
        }
        byte[] bytes = (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    public JsonObject ok(Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", 200);
        envelope.addProperty("msg", "ok");
        envelope.add("data", gson.toJsonTree(data));
        return envelope;
    }

    public JsonObject fail(int code, String msg) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        return envelope;
    }

    /** HTTPDNS: the key must be the SHA-256 of uid + secret + ts + name + ak of a known user. */
    private Object resolve(Request request) throws Exception {
        Map<String, String> q = request.query;
        for (JsonElement element : settings.getAsJsonArray("dnsUsers")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("uid").getAsString().equals(q.get("uid")) && user.get("ak").getAsString().equals(q.get("ak"))) {
                String expected = DecoderUtil.encrypt(q.get("uid") + user.get("secret").getAsString() + q.get("ts") + q.get("name") + q.get("ak"));
                if (!expected.equals(q.get("key"))) {
                    return new Answer(403, fail(403, "bad key"));
                }
                JsonArray ips = settings.getAsJsonObject("hosts").getAsJsonArray(q.get("name"));
                return ips == null ? new JsonArray() : ips;
            }
        }
        return new Answer(403, fail(403, "unknown user"));
    }

    private Object imServerList(Request request) {
        JsonElement list = apps.get(String.valueOf(request.query.get("appId")));
        return list == null ? fail(404, "unknown app id: " + request.query.get("appId")) : ok(list);
    }

    /** A business request is signed over its last path segment, its path under /biz/ and its timestamp. */
    private static boolean signed(Request request, String path) throws Exception {
        String ts = request.headers.get("timestamp");
        String signature = request.headers.get("signature");
        return ts != null && signature != null
                && LatScheme.sign(path.substring(path.lastIndexOf('/') + 1), path, Long.parseLong(ts)).equals(signature);
    }

    public JsonObject user(String uid) {
        JsonElement user = settings.getAsJsonObject("users").get(uid);
        return user == null ? null : user.getAsJsonObject();
    }

    private Object systemConfig(Request request) throws Exception {
        JsonObject config = settings.getAsJsonObject("systemConfig");
        return ok(request.encryptConfig ? LatScheme.encrypt(gson.toJson(config)) : config);
    }
}
