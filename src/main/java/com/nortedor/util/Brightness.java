/*
 * Decides whether a view's top strip looks light, caching each answer by strip height and key.
 * checkBrightness consults the cache first, otherwise renders the view into a bitmap and asks the
 * Bright library; isCached reports whether such a call would skip the render.
 */
package com.nortedor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;

import com.tordelor.bright.lib.Bright;

import java.util.HashMap;
import java.util.Map;

public class Brightness {

    private static final Bright.Luminance BRIGHT = Bright.setup(5);
    /**
     * Outer index is the strip height and the inner map is keyed by the caller's key, so one key
     * can hold a different answer for each height.
     */
    private static final SparseArray<Map<String, Boolean>> CACHES = new SparseArray<>();

    public static boolean isCached(int height, String key) {
        return getFromCache(key, height) != null;
    }

    public static boolean checkBrightness(View view, int height, String key) {
        Boolean value;

        if ((value = getFromCache(key, height)) != null) {
            return value;
        }

        // An unmeasured view yields false without caching, so a later call tries again; height
        // must be positive, as createBitmap rejects zero sizes.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            // The bitmap is view width by height, so view.draw keeps only the top height pixels.
            Bitmap b = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.RGB_565);
            view.draw(new Canvas(b));
            boolean isLight = BRIGHT.isBright(b);
            b.recycle();
            L.d("BRIGHT", isLight ? "Light" : "Dark");

            // A null key is measured on every call and never stored.
            if (key != null) {
                cache(key, height, isLight);
            }

            return isLight;
        }

        return false;
    }

    private static void cache(String key, int height, boolean isLight) {
        Map<String, Boolean> cacheMap = CACHES.get(height);

        if (cacheMap == null) {
            cacheMap = new HashMap<>();
            CACHES.put(height, cacheMap);
        }

        cacheMap.put(key, isLight);
    }

    private static Boolean getFromCache(String key, int height) {
        Map<String, Boolean> cacheMap = CACHES.get(height);
        Boolean value = null;

        if (cacheMap == null) {
            return null;
        }

        if (cacheMap.containsKey(key)) {
            value = cacheMap.get(key);
        }

        return value;
    }
}
