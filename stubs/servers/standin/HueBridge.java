/*
 * Stand-in for a Philips Hue bridge (a device), serving this machine's runs and tests (see README).
 * It keeps its lights in memory, read at start from a file with one light a line,
 * "<id> <on> <bri> <name>", and answers the bridge REST API calls that the app makes:
 * POST /api grants a new user name, as if the link button were pressed;
 * GET /api/<user>/lights lists the lights, and PUT /api/<user>/lights/<id>/state sets one,
 * for a user it granted (else an error of type 1, unauthorized user).
 * Run: java stubs/servers/standin/HueBridge.java <port> <lights file>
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on the loopback address only and handles one request at a time through a synchronized
 * handler. It always answers HTTP 200, with any error inside the body's list. It keeps the lights
 * in file order, and keeps granted user names only in memory, so a restart forgets them.
 */
public class HueBridge {
    public static class Light {
        public final String name;
        public volatile boolean on;
        public volatile int bri;

        Light(String name, boolean on, int bri) {
            this.name = name;
            this.on = on;
            this.bri = bri;
        }
    }

    public final Map<String, Light> lights = new LinkedHashMap<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Hue bridge stand-in on port " + args[0]);
    }

    public static HueBridge start(int port, Path lightsFile) throws IOException {
        return new HueBridge(port, lightsFile);
    }

    private HueBridge(int port, Path lightsFile) throws IOException {
        for (String line : Files.readAllLines(lightsFile)) {
            String[] f = line.trim().split(" ", 4);
            if (f.length == 4) lights.put(f[0], new Light(f[3], Boolean.parseBoolean(f[1]), Integer.parseInt(f[2])));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "api", user, "lights", id, "state"
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (path.length == 2 && method.equals("POST")) {
            String user = UUID.randomUUID().toString().replace("-", "");
            users.add(user);
            answer = "[{\"success\":{\"username\":\"" + user + "\"}}]";
        } else if (path.length < 4 || !users.contains(path[2])) {
            answer = error(1, "/", "unauthorized user");
        } else if (path.length == 4 && path[3].equals("lights") && method.equals("GET")) {
            StringBuilder list = new StringBuilder("{");
            for (Map.Entry<String, Light> e : lights.entrySet()) {
                Light l = e.getValue();
                if (list.length() > 1) list.append(',');
                list.append('"').append(e.getKey()).append("\":{\"name\":\"").append(l.name.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"state\":{\"on\":").append(l.on).append(",\"bri\":").append(l.bri).append("}}");
            }
            answer = list.append('}').toString();
        } else if (path.length == 6 && path[3].equals("lights") && path[5].equals("state") && method.equals("PUT") && lights.containsKey(path[4])) {
            answer = setState(path[4], body);
        } else {
            answer = error(3, exchange.getRequestURI().getPath(), "resource not available");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String setState(String id, String body) {
        Light light = lights.get(id);
        StringBuilder answer = new StringBuilder("[");
        Matcher on = Pattern.compile("\"on\"\\s*:\\s*(true|false)").matcher(body);
        if (on.find()) {
            light.on = Boolean.parseBoolean(on.group(1));
            answer.append("{\"success\":{\"/lights/").append(id).append("/state/on\":").append(light.on).append("}}");
        }
        // Any run of digits is stored as bri without a range check, and a body that is not valid
        // JSON still matches these patterns, unlike a real bridge, which answers such calls with
        // an error.
        Matcher bri = Pattern.compile("\"bri\"\\s*:\\s*(\\d+)").matcher(body);
        if (bri.find()) {
            light.bri = Integer.parseInt(bri.group(1));
            if (answer.length() > 1) answer.append(',');
            answer.append("{\"success\":{\"/lights/").append(id).append("/state/bri\":").append(light.bri).append("}}");
        }
        return answer.append(']').toString();
    }

    private static String error(int type, String address, String description) {
        return "[{\"error\":{\"type\":" + type + ",\"address\":\"" + address + "\",\"description\":\"" + description + "\"}}]";
    }
}
