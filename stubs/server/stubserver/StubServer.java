/*
 * Stub server standing in for the cloud services that the SDK calls and that can't be had here:
 * the forward service and the core API behind HttpManager (forward, config), the log server that a
 * configuration's logServerURL names, and the AssistPlus API behind APIInterface (login, logout,
 * password reset, initSDK, initTrackable). It answers from its own data file (stub-data.json
 * beside this file): registered apps with their secrets and expiry, deployments with their
 * configurations and upload tokens, users, and AssistPlus ids with their keys. Login is a sign-in
 * service: this is a plain stand-in that hands out random tokens.
 *
 * Run: mvn -q test-compile exec:java -Dstub.port=8099   (port 0 takes a free one; -Dstub.data names another data file)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    private static final long MAX_REQUEST_AGE_MS = 15 * 60 * 1000L;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, String> liveTokens = new ConcurrentHashMap<>();
    private final Map<String, String> trackableIds = new ConcurrentHashMap<>();
    private final Map<Long, List<String>> receivedLogs = new ConcurrentHashMap<>();

    public StubServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stub.port", 8099);
        String dataFile = System.getProperty("stub.data", "stubs/server/stub-data.json");
        StubServer stub = new StubServer(port, dataFile);
        System.out.println("Stub server on " + stub.baseUrl());
        System.out.println("  -Dbeaconplus.forward.url=" + stub.baseUrl() + "  -Dassistplus.api.url=" + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The data the answers are computed from; a change shows in the next answer.
     */
    public JsonObject data() {
        return data;
    }

    /**
     * The log lines uploaded for a deployment, in order of arrival.
     */
    public List<String> receivedLogs(long deploymentId) {
        return receivedLogs.getOrDefault(deploymentId, new ArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/forward":
                    forward(exchange, query);
                    break;
                case "/core/config":
                    config(exchange, query);
                    break;
                case "/logs":
                    logs(exchange, body);
                    break;
                case "/apc-main/account/login":
                    login(exchange, body);
                    break;
                case "/apc-main/account/logout":
                    logout(exchange);
                    break;
                case "/apc-main/auth/password":
                    resetPassword(exchange, body);
                    break;
                case "/apc-main/external/initSDK":
                    initSdk(exchange);
                    break;
                case "/apc-main/external/initTrackable":
                    initTrackable(exchange, body);
                    break;
                default:
                    send(exchange, 404, error("Not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("Bad request: " + e.getMessage()));
        }
    }

    // -------- BeaconPlus cloud ------------------------------

    private void forward(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject app = signedApp(exchange, query, "forward");
        if (app == null) {
            return;
        }
        if (!app.get("appSecret").getAsString().equals(query.get("appSecret"))) {
            send(exchange, 401, error("Authentication Failed: Application details invalid"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("baseUrl", baseUrl() + "core/");
        answer.addProperty("expiryDate", app.get("expiryDate").getAsLong());
        send(exchange, 200, answer);
    }

    private void config(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject app = signedApp(exchange, query, "config");
        if (app == null) {
            return;
        }
        if (System.currentTimeMillis() > app.get("expiryDate").getAsLong()) {
            send(exchange, 403, error("Service not enabled"));
            return;
        }
        JsonArray enabled = app.getAsJsonArray("deployments");
        List<String> asked = new ArrayList<>();
        String deploymentIds = query.get("deploymentIds");
        if (deploymentIds == null || deploymentIds.isEmpty()) {
            enabled.forEach(id -> asked.add(id.getAsString()));
        } else {
            for (String id : deploymentIds.split(",")) {
                if (!enabled.contains(new Gson().toJsonTree(Long.parseLong(id.trim())))) {
                    send(exchange, 400, error("Deployments not enabled for Service " + id.trim()));
                    return;
                }
                asked.add(id.trim());
            }
        }
        JsonObject configs = new JsonObject();
        for (String id : asked) {
            JsonObject deployment = data.getAsJsonObject("deployments").getAsJsonObject(id);
            JsonObject config = deployment.getAsJsonObject("config").deepCopy();
            config.addProperty("logServerURL", baseUrl() + "logs");
            config.addProperty("uploadToken", deployment.get("uploadToken").getAsString());
            configs.add(id, config);
        }
        JsonObject answer = new JsonObject();
        answer.add("configs", configs);
        send(exchange, 200, answer);
    }

    /**
     * The app of the key in X_AUTHORIZATION when the signature and date hold; otherwise the refusal
     * is sent and null returned.
     */
    private JsonObject signedApp(HttpExchange exchange, Map<String, String> query, String name) throws IOException {
        String[] authorization = authorization(exchange);
        JsonObject app = authorization == null ? null : data.getAsJsonObject("apps").getAsJsonObject(authorization[1]);
        if (authorization == null) {
            send(exchange, 401, error("Authentication Failed: Required headers not present or not valid"));
        } else if (app == null) {
            send(exchange, 401, error("Authentication Failed: Service details invalid"));
        } else if (!isSignatureValid(exchange, query, name, authorization[2], app.get("appSecret").getAsString())) {
            return null;
        } else {
            return app;
        }
        return null;
    }

    private void logs(HttpExchange exchange, String body) throws IOException {
        String deploymentId = exchange.getRequestHeaders().getFirst("deploymentId");
        JsonObject deployment = deploymentId == null ? null : data.getAsJsonObject("deployments").getAsJsonObject(deploymentId);
        String token = exchange.getRequestHeaders().getFirst("uploadToken");
        if (deployment == null || !deployment.get("uploadToken").getAsString().equals(token)) {
            send(exchange, 401, error("Authentication Failed: Service details invalid"));
            return;
        }
        List<String> lines = receivedLogs.computeIfAbsent(Long.parseLong(deploymentId), id -> new ArrayList<>());
        for (String line : body.split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("received", body.split("\n").length);
        send(exchange, 200, answer);
    }

    // -------- AssistPlus API --------------------------------

    private void login(HttpExchange exchange, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String email = request.get("email").getAsString();
        JsonElement password = data.getAsJsonObject("users").get(email);
        if (password == null || !password.getAsString().equals(request.get("password").getAsString())) {
            send(exchange, 401, error("Invalid email or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        liveTokens.put(token, email);
        JsonObject answer = new JsonObject();
        answer.addProperty("authToken", token);
        answer.addProperty("email", email);
        send(exchange, 200, answer);
    }

    private void logout(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("authtoken");
        if (token == null || liveTokens.remove(token) == null) {
            send(exchange, 401, error("Session not active"));
            return;
        }
        send(exchange, 200, new JsonObject());
    }

    private void resetPassword(HttpExchange exchange, String body) throws IOException {
        String email = JsonParser.parseString(body).getAsJsonObject().get("email").getAsString();
        if (!data.getAsJsonObject("users").has(email)) {
            send(exchange, 404, error("Account not exists or active"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Password reset mail sent to " + email);
        send(exchange, 200, answer);
    }

    private void initSdk(HttpExchange exchange) throws IOException {
        JsonObject assistApp = signedAssistApp(exchange, "initSDK");
        if (assistApp != null) {
            JsonObject answer = new JsonObject();
            answer.add("deploymentIds", assistApp.getAsJsonArray("deploymentIds"));
            send(exchange, 200, answer);
        }
    }

    private void initTrackable(HttpExchange exchange, String body) throws IOException {
        JsonObject assistApp = signedAssistApp(exchange, "initTrackable");
        if (assistApp != null) {
            String refId = JsonParser.parseString(body).getAsJsonObject().get("refId").getAsString();
            String key = authorization(exchange)[1] + "/" + refId;
            JsonObject answer = new JsonObject();
            answer.addProperty("trackableId", trackableIds.computeIfAbsent(key, k -> "TRK-" + (trackableIds.size() + 1)));
            send(exchange, 200, answer);
        }
    }

    private JsonObject signedAssistApp(HttpExchange exchange, String name) throws IOException {
        String[] authorization = authorization(exchange);
        JsonObject assistApp = authorization == null ? null : data.getAsJsonObject("assistApps").getAsJsonObject(authorization[1]);
        if (assistApp == null) {
            send(exchange, 401, error("Authentication Failed: Service details invalid"));
            return null;
        }
        return isSignatureValid(exchange, new TreeMap<>(), name, authorization[2], assistApp.get("authKey").getAsString())
                ? assistApp : null;
    }

    // -------- Signature rules -------------------------------

    private static String[] authorization(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("X_AUTHORIZATION");
        String[] parts = header == null ? new String[0] : header.split(":");
        return parts.length == 3 && "RALVEVAN".equals(parts[0]) ? parts : null;
    }

    /**
     * signature = HMAC(method\nname\ndate\nsorted parameters, HMAC(key, date)), HMAC-SHA256 in
     * upper-case hex with the second argument as the key. Sends the refusal when it fails.
     */
    private boolean isSignatureValid(HttpExchange exchange, Map<String, String> params, String name, String signature,
                                     String key) throws IOException {
        String date = exchange.getRequestHeaders().getFirst("X_DATE");
        long age;
        try {
            age = Math.abs(System.currentTimeMillis() - Long.parseLong(date));
        } catch (NumberFormatException e) {
            send(exchange, 401, error("Authentication Failed: Required headers not present or not valid"));
            return false;
        }
        if (age > MAX_REQUEST_AGE_MS) {
            send(exchange, 401, error("Authentication Failed: Request Expired"));
            return false;
        }
        StringBuilder sorted = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            sorted.append(sorted.length() == 0 ? "" : "&").append(encode(param.getKey())).append("=").append(encode(param.getValue()));
        }
        String stringToSign = exchange.getRequestMethod() + "\n" + name + "\n" + date + "\n" + sorted;
        if (!hmac(stringToSign, hmac(key, date)).equals(signature)) {
            send(exchange, 401, error("Authentication Failed: Signature not matching"));
            return false;
        }
        return true;
    }

    private static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // -------- Plumbing --------------------------------------

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new TreeMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static JsonObject error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
