/*
 * Stand-in for the vendor's client API (https://client.example/clientapi/), which can't be had
 * here. A small JDK HttpServer on 127.0.0.1 that answers the SDK's two form POSTs from
 * clientapi.properties beside this file (run from the project's root):
 *   action=connectmodel                -> {"status":1,"forbidden":..,"connect":[..],"gamesirList":..}
 *   action=collect_joystick_active_sdk -> prints the report's fields on one line, {"status":1}
 *   any other action                   -> {"status":0}
 * Start: java stubs/clientapi/ClientApiServer.java [port]   (default 8080), then point the SDK at
 * it with -Dclientapi.url=http://127.0.0.1:PORT/clientapi/
 */
package clientapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ClientApiServer {

    private final Properties data = new Properties();
    private final PrintStream out;
    private HttpServer server;

    public ClientApiServer(Path dataFile, PrintStream out) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        this.out = out;
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            byte[] answer = answer(parseForm(new String(request, StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    String answer(Map<String, String> form) {
        String action = form.getOrDefault("action", "");
        if ("connectmodel".equals(action)) {
            String forbidden = data.getProperty("forbidden." + form.get("package"),
                    data.getProperty("forbidden.default", "2"));
            boolean hid = false;
            for (String device : data.getProperty("hid.devices", "").split(",")) {
                String listed = device.trim().toLowerCase(Locale.ROOT);
                hid |= !listed.isEmpty() && (listed.equals(lower(form.get("brand"))) || listed.equals(lower(form.get("device"))));
            }
            return "{\"status\":1,\"forbidden\":" + Integer.parseInt(forbidden.trim())
                    + ",\"connect\":[" + (hid ? "\"hid\"" : "") + "]"
                    + ",\"gamesirList\":" + data.getProperty("gamesirList", "[]") + "}";
        }
        if ("collect_joystick_active_sdk".equals(action)) {
            StringBuilder line = new StringBuilder("usage report:");
            for (Map.Entry<String, String> field : form.entrySet()) {
                line.append(' ').append(field.getKey()).append('=').append(field.getValue());
            }
            out.println(line);
            return "{\"status\":1}";
        }
        return "{\"status\":0}";
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get("stubs/clientapi/clientapi.properties");
        int started = new ClientApiServer(dataFile, System.out).start(port);
        System.out.println("client API stand-in on http://127.0.0.1:" + started + "/clientapi/");
    }
}
