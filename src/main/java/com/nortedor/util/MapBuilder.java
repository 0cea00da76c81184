/*
 * Builds a string map from alternating keys and values: of("a","1","b") yields {a=1}, dropping the
 * unpaired key, and a repeated key keeps its later value.
 */
package com.nortedor.util;

import java.util.HashMap;

public class MapBuilder {

    public static HashMap<String, String> of(String... keysAndValues) {
        int pairCount = keysAndValues.length / 2;

        HashMap<String, String> retMap = new HashMap<>();

        for (int i = 0; i < pairCount; i++) {
            retMap.put(keysAndValues[2 * i], keysAndValues[2 * i + 1]);
        }

        return retMap;
    }
}
