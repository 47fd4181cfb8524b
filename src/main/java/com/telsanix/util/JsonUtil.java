/*
 * Reads optional fields from Gson trees and returns the given default when the object, the key or
 * a primitive value is missing. The shared GSON instance is also used elsewhere, for example by
 * WebUtil.sendJson.
 */
package com.telsanix.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Shared Gson and null-safe readers of JSON fields. */
public final class JsonUtil {
    public static final Gson GSON = new Gson();

    private JsonUtil() {}

    public static String getString(JsonObject obj, String key, String def) {
        JsonElement e = field(obj, key);
        return e == null ? def : e.getAsString();
    }

    public static int getInt(JsonObject obj, String key, int def) {
        JsonElement e = field(obj, key);
        return e == null ? def : e.getAsInt();
    }

    public static long getLong(JsonObject obj, String key, long def) {
        JsonElement e = field(obj, key);
        return e == null ? def : e.getAsLong();
    }

    private static JsonElement field(JsonObject obj, String key) {
        if (obj == null) return null;
        JsonElement e = obj.get(key);
        // JSON null, arrays and objects count as missing, so the getAs calls only ever see
        // primitives. A primitive of the wrong kind, such as "abc" read by getInt, still throws
        // NumberFormatException.
        return e == null || !e.isJsonPrimitive() ? null : e;
    }
}
