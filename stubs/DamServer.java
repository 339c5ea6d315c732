// Stand-in for the DAM's REST API, not the real server: serves record fields and classifications
// from a JSON data file, for the tests and the example.
package org.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DamServer {

    // Serves GET /api/core/record/{id}/fields and GET /api/core/classification/{id} on localhost.
    public static HttpServer start(String dataFile, String token, int port) throws IOException {
        JsonNode data = new ObjectMapper().readTree(new File(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/core/", exchange -> {
            // "/api/core/record/{id}/fields" splits into "", "api", "core", "record", id, "fields".
            String[] parts = exchange.getRequestURI().getPath().split("/");
            JsonNode found = parts.length == 6 && parts[3].equals("record") && parts[5].equals("fields")
                    ? data.path("records").get(parts[4])
                    : parts.length == 5 && parts[3].equals("classification")
                    ? data.path("classifications").get(parts[4]) : null;
            int status = 200;
            String body;
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "{\"error\": \"Unauthorized\"}";
            } else if (found == null) {
                status = 404;
                body = "{\"error\": \"Not found\"}";
            } else {
                body = parts[3].equals("record") ? "{\"items\": " + found + "}" : found.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    // Arguments: data file, token, port (0 for any free one).
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], args[1], Integer.parseInt(args[2]));
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/api/core");
    }
}
