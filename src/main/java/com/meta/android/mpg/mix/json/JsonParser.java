package com.meta.android.mpg.mix.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * One shared Gson instance for the SDK's JSON parsing.
 */
public final class JsonParser {
    private static final Gson GSON = new Gson();

    private JsonParser() {
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
