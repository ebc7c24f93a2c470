/*
 * Stand-in for the app's servers, which can't be had here: https://chat.example (the page's API),
 * https://messenger.example (avatars) and https://updates.example (releases). One HTTPS server on
 * 127.0.0.1 answers all three; stubs/hosts points the names here and stubs/truststore.p12 trusts
 * its certificate (stubs/server.p12). Run: java stubs/StubServer.java FOLDER [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final char[] PASSWORD = "talrilin".toCharArray();
    private final HttpsServer server;
    private final Path root;
    /** Calls that the server was told of: id to caller. */
    private final Map<String, String> calls = new ConcurrentHashMap<>();
    /** Each decline, push registration and delivery report, as "path body". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public StubServer(Path root, int port) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = new FileInputStream(Path.of(System.getProperty("stub.keystore", "stubs/server.p12")).toFile())) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            // The session cookie belongs to the messenger's hosts; the update server needs none.
            if (path.startsWith("/api/") && !host.startsWith("updates.example") && (cookie == null || cookie.isEmpty())) {
                send(exchange, 401, "{}");
                return;
            }
            if ("POST".equals(method)) {
                post(exchange, path, body);
                return;
            }
            if (path.equals("/api/calls/incoming")) {
                String id = query(exchange, "call"), from = id == null ? null : calls.get(id);
                send(exchange, 200, from == null ? "{\"call\":null}" : "{\"call\":{\"id\":\"" + id + "\",\"from\":\"" + from + "\"}}");
                return;
            }
            Path file = root.resolve(path.substring(1)).normalize();
            if (!"GET".equals(method) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                send(exchange, 404, "{}");
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) { Files.copy(file, output); }
        }
    }

    private void post(HttpExchange exchange, String path, String body) throws IOException {
        switch (path) {
            case "/api/calls":
                calls.put(field(body, "id"), field(body, "from"));
                break;
            case "/api/calls/decline":
                calls.remove(field(body, "call"));
                // falls through: a decline is recorded like the reports below
            case "/api/push/register":
            case "/api/messages/delivered":
                received.add(path + " " + body);
                System.out.println("stub: " + path + " " + body);
                break;
            default:
                send(exchange, 404, "{}");
                return;
        }
        send(exchange, 200, "{}");
    }

    /** A string field of a flat JSON object; enough for the bodies the app sends. */
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return match.find() ? match.group(1) : "";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) for (String part : query.split("&"))
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        return null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    public static void main(String[] args) throws Exception {
        new StubServer(Path.of(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("stub: serving " + (args.length > 0 ? args[0] : ".") + " for chat.example, messenger.example, updates.example");
    }
}
