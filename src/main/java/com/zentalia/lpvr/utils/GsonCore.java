package com.zentalia.lpvr.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * One Gson for the SDK. fromJson gives null for text that is not the JSON of the type.
 */
public class GsonCore {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
