/*
 * Stand-in for the scan server, serving this machine's runs and tests (see README). It keeps the
 * posted scans in a store file, one JSON object a line.
 * POST /scans adds the posted list's scans and answers with them; GET /scans answers all it
 * keeps; GET /health answers {"mongooseConnected": ...}, true while its store can be read and written.
 * Run: java stubs/servers/standin/ScanServer.java <port> <store file>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class ScanServer {
    public final Path store;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Scan server stand-in on port " + args[0]);
    }

    public static ScanServer start(int port, Path store) throws IOException {
        return new ScanServer(port, store);
    }

    private ScanServer(int port, Path store) throws IOException {
        this.store = store;
        if (!Files.exists(store)) Files.createFile(store);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        if (route.equals("POST /scans")) {
            List<String> scans = objects(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Files.write(store, scans, StandardOpenOption.APPEND);
            answer = "[" + String.join(",", scans) + "]";
        } else if (route.equals("GET /scans")) {
            answer = "[" + String.join(",", Files.readAllLines(store)) + "]";
        } else if (route.equals("GET /health")) {
            answer = "{\"mongooseConnected\":" + (Files.isReadable(store) && Files.isWritable(store)) + "}";
        } else {
            status = 404;
            answer = "{\"error\":\"not found\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The objects of a JSON list, each as its text. */
    static List<String> objects(String list) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth == 1 && c == '{') start = i;
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                if (depth == 1 && c == '}') objects.add(list.substring(start, i + 1));
            }
        }
        return objects;
    }
}
