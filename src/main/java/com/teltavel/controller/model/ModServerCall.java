package com.teltavel.controller.model;

import android.os.Handler;
import android.os.Looper;

import com.teltavel.controller.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One request to the mod admin server at Constants.DOMAIN, made off the main thread, with the
 * reply handed back on the main looper.
 */
final class ModServerCall {

    interface Reply {
        /**
         * @param body  the reply's text, null when the request failed
         * @param error why the request failed, null on success
         */
        void onReply(String body, Exception error);
    }

    private ModServerCall() {
    }

    /**
     * @param query names and values in turn; a null value leaves its name out
     */
    static String url(String path, String... query) {
        StringBuilder url = new StringBuilder(Constants.DOMAIN).append(path);
        char separator = '?';
        try {
            for (int i = 0; i < query.length; i += 2) {
                if (query[i + 1] != null) {
                    url.append(separator).append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], "UTF-8"));
                    separator = '&';
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    /**
     * Sends a GET when json and file are both null, else a POST of the json or of the file.
     */
    static void send(String url, String json, File file, Reply reply) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String body = request(url, json, file);
                mainHandler.post(() -> reply.onReply(body, null));
            } catch (Exception e) {
                mainHandler.post(() -> reply.onReply(null, e));
            }
        }, "mod-server").start();
    }

    private static String request(String url, String json, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (json != null || file != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        json != null ? "application/json; charset=utf-8" : "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    if (json != null) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    } else {
                        try (InputStream in = new FileInputStream(file)) {
                            copy(in, out);
                        }
                    }
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                InputStream error = connection.getErrorStream();
                throw new IOException(error != null ? readText(error) : "HTTP " + status);
            }
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = in) {
            copy(input, bytes);
        }
        return bytes.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}
