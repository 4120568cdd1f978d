/*
 * Keeps, per app key, an ad config list and modules in memory, loaded from the
 * mod-admin-server.json resource, and serves them over loopback HTTP under /admin/. The
 * constructor turns each module's file field into a url under files/<appKey>/. The synchronized
 * handle serves stored files first, then needs a known appKey query value, else 403. It then
 * serves adConfig, filters module/list by type (-1 for any), author and delete flag, and replaces
 * the module with the same url on module/modify. On module/upload it stores the body as a file and
 * appends a module with moduleState 2.
 */
package com.teltavel.controller.stub;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the mod admin server, which cannot be had here: a small HTTP server on 127.0.0.1
 * that keeps, per app key, an ad config list and modules, starting from its own data
 * (mod-admin-server.json). Point Constants.DOMAIN at it with the system property
 * mod.admin.domain = domain(), set before Constants is first used.
 */
public class ModAdminServer {
    private static final Gson GSON = new Gson();
    private static final String ROOT = "/admin/";

    private final HttpServer server;
    private final JsonObject apps;
    private final Map<String, byte[]> files = new HashMap<>();

    private ModAdminServer(HttpServer server) throws IOException {
        this.server = server;
        try (InputStream in = ModAdminServer.class.getResourceAsStream("mod-admin-server.json")) {
            apps = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        for (Map.Entry<String, JsonElement> app : apps.entrySet()) {
            for (JsonElement module : app.getValue().getAsJsonObject().getAsJsonArray("modules")) {
                JsonObject fields = module.getAsJsonObject();
                fields.addProperty("url", fileUrl(app.getKey(), fields.remove("file").getAsString()));
            }
        }
    }

    /**
     * Starts the server with its initial data on the given port, or on a free one for 0.
     */
    public static ModAdminServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ModAdminServer modAdminServer = new ModAdminServer(server);
        server.createContext(ROOT, modAdminServer::handle);
        server.start();
        return modAdminServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String domain() {
        return "http://127.0.0.1:" + port() + ROOT;
    }

    public void stop() {
        server.stop(0);
    }

    private String fileUrl(String appKey, String fileName) {
        return domain() + "files/" + appKey + "/" + fileName;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        if (path.startsWith("files/")) {
            byte[] file = files.get(path);
            reply(exchange, file == null ? 404 : 200, file == null ? "no such file".getBytes(StandardCharsets.UTF_8) : file);
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        String appKey = query.get("appKey");
        JsonObject app = appKey == null ? null : apps.getAsJsonObject(appKey);
        if (app == null) {
            reply(exchange, 403, "wrong app key");
            return;
        }
        JsonArray modules = app.getAsJsonArray("modules");
        switch (path) {
            case "adConfig": {
                JsonObject adConfig = new JsonObject();
                adConfig.add("ad_config_list", app.get("ad_config_list"));
                reply(exchange, 200, GSON.toJson(adConfig));
                return;
            }
            case "module/list": {
                int type = Integer.parseInt(query.get("type"));
                String author = query.get("author");
                JsonArray found = new JsonArray();
                for (JsonElement element : modules) {
                    JsonObject module = element.getAsJsonObject();
                    boolean deleted = module.has("delete") && module.get("delete").getAsBoolean();
                    if (!deleted && (type == -1 || module.get("moduleState").getAsInt() == type)
                            && (author == null || author.equals(module.get("moduleAuthor").getAsString()))) {
                        found.add(module);
                    }
                }
                reply(exchange, 200, GSON.toJson(found));
                return;
            }
            case "module/modify": {
                JsonObject changed = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                for (int i = 0; i < modules.size(); i++) {
                    if (modules.get(i).getAsJsonObject().get("url").equals(changed.get("url"))) {
                        modules.set(i, changed);
                        reply(exchange, 200, "ok");
                        return;
                    }
                }
                reply(exchange, 404, "no such module");
                return;
            }
            case "module/upload": {
                String fileName = query.get("fileName");
                files.put("files/" + appKey + "/" + fileName, exchange.getRequestBody().readAllBytes());
                JsonObject module = GSON.fromJson(query.get("info"), JsonObject.class);
                module.addProperty("gameId", query.get("gameId"));
                module.addProperty("moduleState", 2);
                module.addProperty("url", fileUrl(appKey, fileName));
                modules.add(module);
                reply(exchange, 200, "ok");
                return;
            }
            default:
                reply(exchange, 404, "unknown request " + path);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
