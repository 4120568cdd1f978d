/*
 * Answers config lookups over HTTP on a free loopback port, from the key table in the
 * config-server.json resource: each requested key gets isHit 1 with its params and cds, or 0 with
 * empty ones. A missing or empty keys array yields code 400 in the JSON body, yet the HTTP status
 * is 200 either way.
 */
package com.meta.game.tools.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the config server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers each config request from its own key table (config-server.json). Point
 * ConfigFetchDispatcher at it with the system property meta.config.url = url().
 */
public class ConfigServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject table;

    private ConfigServer(HttpServer server, JsonObject table) {
        this.server = server;
        this.table = table;
    }

    /**
     * Starts the server on a free port.
     */
    public static ConfigServer start() throws IOException {
        JsonObject table;
        try (InputStream in = ConfigServer.class.getResourceAsStream("config-server.json")) {
            table = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ConfigServer configServer = new ConfigServer(server, table);
        server.createContext("/config", configServer::handle);
        server.start();
        return configServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        JsonElement keys = request == null ? null : request.get("keys");
        JsonObject reply = new JsonObject();
        if (keys == null || !keys.isJsonArray() || keys.getAsJsonArray().size() == 0) {
            reply.addProperty("code", 400);
            reply.addProperty("message", "keys must not be empty");
        } else {
            JsonObject known = table.getAsJsonObject("keys");
            JsonArray results = new JsonArray();
            for (JsonElement key : keys.getAsJsonArray()) {
                JsonObject entry = known.getAsJsonObject(key.getAsString());
                JsonObject result = new JsonObject();
                result.addProperty("key", key.getAsString());
                result.addProperty("isHit", entry != null ? 1 : 0);
                result.add("params", entry != null ? entry.get("params") : new JsonObject());
                result.add("cds", entry != null ? entry.get("cds") : new JsonArray());
                results.add(result);
            }
            JsonObject data = new JsonObject();
            data.add("permissions", table.get("permissions"));
            data.add("results", results);
            reply.addProperty("code", 200);
            reply.addProperty("message", "ok");
            reply.add("data", data);
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
