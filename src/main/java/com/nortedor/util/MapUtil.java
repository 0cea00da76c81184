/*
 * Reads typed values from an untyped map, returning false, 0 or null for a null map, an empty key,
 * an absent key or a value of another type.
 */
package com.nortedor.util;

import android.text.TextUtils;

import java.util.Map;

public class MapUtil {

    public static boolean getBoolean(Map map, String key) {
        if (isInvalid(map, key)) {
            return false;
        }

        Object val = map.get(key);
        return val instanceof Boolean && (boolean) val;
    }

    public static int getInt(Map map, String key) {
        if (isInvalid(map, key)) {
            return 0;
        }

        Object val = map.get(key);
        // Only an Integer counts, so a Long 5 or a Double 5.0 under the key returns 0.
        return val instanceof Integer ? (Integer) val : 0;
    }

    public static double getDouble(Map map, String key) {
        if (isInvalid(map, key)) {
            return 0;
        }

        Object val = map.get(key);
        // Likewise only a Double is read, so an Integer 3 returns 0.
        return val instanceof Double ? (double) val : 0;
    }

    public static String getString(Map map, String key) {
        if (isInvalid(map, key)) {
            return null;
        }

        Object val = map.get(key);
        return val instanceof String ? (String) val : null;
    }

    private static boolean isInvalid(Map map, String key) {
        return map == null || TextUtils.isEmpty(key) || !map.containsKey(key);
    }
}
