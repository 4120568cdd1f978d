/*
 * Builds a JSON body from a ConfigRequest, POSTs it to the config server on a new background
 * thread, parses the reply into a ConfigResponse and posts the outcome to the callback on the main
 * looper. The server URL is read from the system property URL_PROPERTY on each request, with the
 * built-in default when the property is unset. Any exception from sending, reading or parsing, and
 * any reply whose isOk() is false, ends in onFailure; only an ok reply reaches onSuccess.
 */
package com.meta.game.tools.mix.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.meta.game.tools.control.callback.ConfigCallback;
import com.meta.game.tools.control.model.ConfigRequest;
import com.meta.game.tools.control.model.ConfigResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a config request to the config server off the main thread and reports the reply on the
 * main looper.
 */
public final class ConfigFetchDispatcher {
    private static final String TAG = "ConfigFetchDispatcher";
    /**
     * System property that points the dispatcher at another config server.
     */
    public static final String URL_PROPERTY = "meta.config.url";
    private static final String DEFAULT_URL = "https://game-config.example/api/config";
    private static final Gson GSON = new Gson();

    private ConfigFetchDispatcher() {
    }

    public static void dispatch(ConfigRequest request, ConfigCallback callback) {
        // The handler is bound to the main looper, not to the caller's thread, so both callbacks
        // run on the main thread whichever thread calls dispatch.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                ConfigResponse response = fetch(request);
                if (response.isOk()) {
                    mainHandler.post(() -> callback.onSuccess(response));
                } else {
                    mainHandler.post(() -> callback.onFailure(response.getMessage()));
                }
            } catch (Exception e) {
                Log.e(TAG, "config request failed", e);
                // String.valueOf turns a null exception message into the text "null", so onFailure
                // never gets a null argument from this path.
                mainHandler.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        }, TAG).start();
    }

    private static ConfigResponse fetch(ConfigRequest request) throws IOException {
        // LinkedHashMap keeps the fields in this order in the serialized JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("keys", request.getKeys());
        body.put("deviceId", request.getDeviceId());
        body.put("longitude", request.getLongitude());
        body.put("latitude", request.getLatitude());
        String json = GSON.toJson(body);
        if (request.isDebug()) {
            Log.d(TAG, "request: " + json);
        }

        // The property is looked up per call, so a value set at any time before dispatch takes
        // effect.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : request.getExtraHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Status 400 and above reads the error stream, so an error reply's JSON body still
            // parses into a ConfigResponse; getErrorStream may return null, which readAll turns
            // into an empty string.
            String reply = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (request.isDebug()) {
                Log.d(TAG, "reply " + status + ": " + reply);
            }
            // Gson returns null for an empty reply; that becomes an IOException so dispatch
            // reports a failure instead of calling isOk on null.
            ConfigResponse response = GSON.fromJson(reply, ConfigResponse.class);
            if (response == null) {
                throw new IOException("HTTP " + status + " with an empty reply");
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // A missing stream, for example an error status with no body, reads as an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }
}
