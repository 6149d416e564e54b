/*
 * Stand-in for a PGP key server (keys.openpgp.org and the like are not to be reached here). A small
 * single-file HTTP server that answers the HKP lookup the mailer makes for Message > PGP > "Get
 * Sender's Public Key":  GET /pks/lookup?op=get&options=mr&search=ADDRESS
 * with the armored public key block held for that e-mail address (Content-Type
 * application/pgp-keys), or 404 "No results found".
 *
 * The keys are the files of a folder, one armored public key block per file, named after the
 * address: alice@example.org.asc (matched without regard to case).
 *
 * Run:  java stubs/servers/HkpKeyServerStub.java [port] [keys-dir]   (default 11371, the folder
 *       "hkp-keys" beside this file)
 * Then set Options > PGP > Key server to hkp://127.0.0.1:11371
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HkpKeyServerStub {
    private static Path keys;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11371;
        keys = args.length > 1 ? Path.of(args[1])
            : Path.of(System.getProperty("jdk.launcher.sourcefile", "x")).resolveSibling("hkp-keys");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pks/lookup", HkpKeyServerStub::lookup);
        server.start();
        System.out.println("HKP key server stand-in on http://127.0.0.1:" + port + " serving " + keys.toAbsolutePath());
    }

    private static void lookup(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String search = query.getOrDefault("search", "").trim();
        if (!"get".equals(query.get("op"))) {
            send(exchange, 501, "text/plain", "Only op=get is served\n");
            return;
        }
        Path key = null;
        if (Files.isDirectory(keys)) {
            try (var files = Files.list(keys)) {
                key = files.filter(f -> f.getFileName().toString().equalsIgnoreCase(search + ".asc"))
                    .findFirst().orElse(null);
            }
        }
        System.out.println("lookup " + search + (key == null ? ": not found" : ": " + key.getFileName()));
        if (key == null)
            send(exchange, 404, "text/plain", "No results found\n");
        else
            send(exchange, 200, "application/pgp-keys", Files.readString(key, StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
