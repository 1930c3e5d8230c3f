/*
 * Stand-in for EARLY's time-tracking API v4 on a loopback port: the sign-in, tags and time entries
 * calls acilia makes, working on the tags and time entries of a JSON data file. Deletes are kept in
 * memory; the file is not rewritten.
 *
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=early.EarlyApi
 *        -Dexec.args="stubs/early/early-data.json 8480"
 */
package early;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The data file holds "apiKey" and "apiSecret" (the pair sign-in accepts), "tags" as
 * [{"id": 1, "label": "..."}] and "timeEntries" as the API answers them, with times written
 * yyyy-MM-dd'T'HH:mm:ss.SSS in UTC.
 */
public class EarlyApi {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PREFIX = "/api/v4/";

    private final JsonNode data;
    private final ArrayNode tags;
    private final ArrayNode timeEntries;
    private final Set<String> tokens = new HashSet<>();

    private EarlyApi(Path dataFile) throws IOException {
        data = MAPPER.readTree(dataFile.toFile());
        tags = (ArrayNode) data.get("tags");
        timeEntries = (ArrayNode) data.get("timeEntries");
    }

    public static void main(String[] args) throws IOException {
        var server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("EARLY API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Serves the data file on 127.0.0.1; port 0 takes a free one. One thread answers every
     * request, so the state needs no locking.
     */
    public static HttpServer start(Path dataFile, int port) throws IOException {
        var api = new EarlyApi(dataFile);
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, exchange -> {
            try (exchange) {
                api.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        var method = exchange.getRequestMethod();
        var path = exchange.getRequestURI().getPath().substring(PREFIX.length());

        if (path.equals("developer/sign-in") && method.equals("POST")) {
            var body = MAPPER.readTree(exchange.getRequestBody());
            if (!body.path("apiKey").equals(data.get("apiKey")) || !body.path("apiSecret").equals(data.get("apiSecret"))) {
                answer(exchange, 401, Map.of("message", "Invalid API key or secret"));
                return;
            }
            var token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, Map.of("token", token));
            return;
        }

        var authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, Map.of("message", "Missing or invalid token"));
            return;
        }

        var parts = path.split("/");
        if (path.equals("tags-and-mentions") && method.equals("GET")) {
            // Mentions are always an empty list in this stub, whatever the data file holds, while
            // EARLY returns the account's mentions alongside its tags.
            answer(exchange, 200, Map.of("tags", tags, "mentions", MAPPER.createArrayNode()));
        } else if (parts.length == 3 && parts[0].equals("time-entries") && method.equals("GET")) {
            LocalDateTime stoppedAfter, startedBefore;
            try {
                stoppedAfter = LocalDateTime.parse(parts[1]);
                startedBefore = LocalDateTime.parse(parts[2]);
            } catch (DateTimeParseException e) {
                answer(exchange, 400, Map.of("message", e.getMessage()));
                return;
            }
            var found = MAPPER.createArrayNode();
            for (var entry : timeEntries) {
                var duration = entry.get("duration");
                if (LocalDateTime.parse(duration.get("stoppedAt").asText()).isAfter(stoppedAfter)
                        && LocalDateTime.parse(duration.get("startedAt").asText()).isBefore(startedBefore)) {
                    found.add(entry);
                }
            }
            answer(exchange, 200, Map.of("timeEntries", found));
        } else if (parts.length == 2 && parts[0].equals("tags") && method.equals("DELETE")) {
            delete(exchange, tags, parts[1]);
        } else if (parts.length == 2 && parts[0].equals("time-entries") && method.equals("DELETE")) {
            delete(exchange, timeEntries, parts[1]);
        } else {
            answer(exchange, 404, Map.of("message", "No such call: " + method + " " + PREFIX + path));
        }
    }

    /**
     * Removes the element whose id, as text, is the given one.
     */
    private void delete(HttpExchange exchange, ArrayNode list, String id) throws IOException {
        for (var i = 0; i < list.size(); i++) {
            if (list.get(i).get("id").asText().equals(id)) {
                list.remove(i);
                exchange.sendResponseHeaders(204, -1);
                return;
            }
        }
        answer(exchange, 404, Map.of("message", "Not found: " + id));
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        var bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

}
