package quranserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's remote hosts (the config, the reciter list, the sura lists, the reciter
 * icons and the sura audio): serves the files of one folder on 127.0.0.1, each with its real
 * Content-Length; "/" is the folder's config.txt, a missing file is 404.
 * Run alone: {@code java stubs/server/quranserver/QuranServer.java <port> <folder>}.
 */
public final class QuranServer {
    private final HttpServer server;

    private QuranServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes a free port. */
    public static QuranServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new QuranServer(server);
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = root.resolve(name.isEmpty() ? "config.txt" : name).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QuranServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
