package com.ralranor.server;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server, which this project does not have: a loopback HTTP server that
 * answers from a folder.
 * <pre>
 * GET  /api/cache/patches/latest             &lt;folder&gt;/api/cache/patches/latest (the JSON)
 * POST /api/cache/patches/download-combined  &lt;folder&gt;/patches/combined-&lt;to_version&gt;.zip
 * GET  /api/cache/patches/&lt;id&gt;/download      &lt;folder&gt;/patches/&lt;id&gt;.zip
 * GET  /&lt;any path&gt;                            &lt;folder&gt;/&lt;any path&gt;, e.g. getLastModify.php, files/data.zip
 * </pre>
 * A missing file answers 404.
 */
public class UpdateServer {

    private static final Pattern PATCH = Pattern.compile("/api/cache/patches/(\\d+)/download");

    private final Path folder;
    private final HttpServer server;

    public UpdateServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        server.start();
        System.out.println("update server for " + server.folder + " on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Maps the request to a file of the folder and sends it, or 404. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path;
        Matcher patch = PATCH.matcher(path);
        if (path.equals("/api/cache/patches/download-combined") && exchange.getRequestMethod().equals("POST")) {
            String to = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("to_version").getAsString();
            file = "patches/combined-" + to + ".zip";
        } else if (patch.matches()) {
            file = "patches/" + patch.group(1) + ".zip";
        }
        Path target = folder.resolve(file.replaceFirst("^/+", "")).normalize();
        boolean found = target.startsWith(folder) && Files.isRegularFile(target);
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + (found ? folder.relativize(target) : "404"));
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(target));
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(target, body);
        }
    }
}
