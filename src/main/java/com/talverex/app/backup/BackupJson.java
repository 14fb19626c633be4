package com.talverex.app.backup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small JSON records: Strings, Longs, Booleans, Maps and Lists, bounded in size. */
public final class BackupJson {
    public static byte[] write(Map<String, Object> value, int max) throws IOException {
        byte[] bytes = json(value).toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max) throw new IOException("RECORD_TOO_LARGE");
        return bytes;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(byte[] bytes, int max) throws IOException {
        if (bytes == null || bytes.length > max) throw new IOException("RECORD_TOO_LARGE");
        try {
            Object value = new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
            if (!(value instanceof JSONObject)) throw new IOException("RECORD_NOT_OBJECT");
            return (Map<String, Object>) plain(value);
        } catch (JSONException e) {
            throw new IOException("RECORD_UNREADABLE", e);
        }
    }

    public static String string(Map<String, Object> object, String key) throws IOException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IOException("RECORD_FIELD");
        return (String) value;
    }

    private static Object json(Object value) throws IOException {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) object.put((String) e.getKey(), json(e.getValue()));
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) array.put(json(item));
                return array;
            }
            if (value instanceof String || value instanceof Long || value instanceof Boolean) return value;
            if (value == null) return JSONObject.NULL;
        } catch (JSONException | ClassCastException e) {
            throw new IOException("RECORD_VALUE", e);
        }
        throw new IOException("RECORD_VALUE");
    }

    private static Object plain(Object value) throws IOException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
            return list;
        }
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value == JSONObject.NULL) return null;
        if (value instanceof Number) throw new IOException("RECORD_NUMBER");
        return value;
    }

    private BackupJson() {}
}
