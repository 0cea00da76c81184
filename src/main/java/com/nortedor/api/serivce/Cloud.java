/*
 * Wraps Parse cloud function calls and posts local broadcasts on the main thread. For each
 * non-null parameter map, it serializes the map with sorted keys, appends a fixed suffix and takes
 * Crypto.md5 of the result. Digits in that digest are randomly swapped for letters, and the digest
 * is split into added socialId and device fields. After that, each event's quizDataDictionary
 * values are rewritten as strings before the call.
 */
package com.nortedor.api.serivce;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.BlinkApplication;
import com.nortedor.crypto.Crypto;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Cloud {
    /**
     * Action names and the extra key used by the broadcast methods.
     */
    public static final String ACTION_UPDATE_UI = "update_ui";
    public static final String ACTION_CONTENT = "content";
    public static final String EXTRA_SUCCESS = "success";
    /**
     * A US locale keeps day and month names parseable whatever the device locale is.
     */
    public static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

    /**
     * Paired by index with NEW_CHARS, so the digit at position i may become the letter at i; for
     * example "7" becomes "X".
     */
    private static final String[] OLD_CHARS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private static final String[] NEW_CHARS = new String[] { "z", "m", "o", "i", "h", "g", "s", "X", "Q", "T" };
    public static final String ARCH_TYPE = "1";

    /**
     * Blocks the calling thread. A null params map is sent as an empty map with no added fields.
     */
    public static <T> T callFunction(String function, Map<String, Object> params) throws ParseException {
        if (params == null) {
            return ParseCloud.callFunction(function,  new HashMap());
        }
        else {
            return ParseCloud.callFunction(function,  packageContentData(params));
        }
    }

    /**
     * Non-blocking variant; the result or error is delivered to callback.
     */
    public static <T> void callFunction(String function, Map<String, Object> params, final FunctionCallback<T> callback) {
        if (params == null) {
            ParseCloud.callFunctionInBackground(function,  new HashMap(), callback);
        }
        else {
            ParseCloud.callFunctionInBackground(function,  packageContentData(params), callback);
        }
    }

    private static Map<String, Object> packageContentData(Map<String, Object> params) {
        String stringToEncrypt = createAlphabeticalJsonString(params);
        try {
            String encryptedString = Crypto.md5(stringToEncrypt);

            // Each digit is independently swapped with even odds, and replace changes every
            // occurrence of it. Two calls with identical params therefore usually send different
            // strings. None of the letters is among a-f.
            Random generator = new Random();
            for (int i = 0; i < OLD_CHARS.length; i++) {
                boolean replace = generator.nextBoolean();
                if (replace) {
                    encryptedString = encryptedString.replace(OLD_CHARS[i], NEW_CHARS[i]);
                }
            }

            // For a 32-character digest, socialId takes characters 0-9, model takes 10-21 and
            // version takes the last 10. A digest shorter than 22 characters throws here and ends
            // in the catch.
            String socialId = encryptedString.substring(0, 10);
            String device = encryptedString.substring(10, 22);
            String arch = encryptedString.substring(22);

            // Added fields go into a shallow copy, so the caller's map is not modified.
            Map<String, Object> packagedData = new HashMap(params);
            Map<String, Object> deviceDict = new HashMap();
            deviceDict.put("version", arch);
            deviceDict.put("model", device);
            packagedData.put("socialId", socialId);
            packagedData.put("device", deviceDict);

            // Runs after hashing, so this rewrite does not affect the digest.
            escapeEscapedQuotes(packagedData);

            L.d("PARAMS", "" + packagedData);

            return packagedData;
        }
        catch (Exception ex) {
            // Any failure makes this method return null instead of a map.
            L.e(ex);
            return null;
        }
    }

    /**
     * "events" may be a Collection or an Object[]; either way it is replaced by a new List. Each
     * map entry is copied shallowly, with its quizDataDictionary rebuilt from the toString of each
     * value passed through the quote replaceAll. A null value there throws.
     */
    private static void escapeEscapedQuotes(Map<String, Object> params) {
        List<Object> eventsArray = null;
        Object eventsObject = params.get("events");
        if (eventsObject instanceof Collection) {
            eventsArray = new ArrayList<>((Collection<Object>) eventsObject);
        }
        else if (eventsObject instanceof Object[]) {
            eventsArray = new ArrayList<>(Arrays.asList((Object[]) eventsObject));
        }
        if (eventsArray != null) {
            List<Object> events = new ArrayList<>();
            for (Object eventObject : eventsArray) {
                if (eventObject instanceof Map) {
                    Map<String, Object> event = (Map<String, Object>) eventObject;
                    Map<String, Object> quizData = new HashMap<>(event);
                    Object quizDataObject = event.get("quizDataDictionary");
                    if (quizDataObject instanceof Map) {
                        Map<Object, String> quizDataDict = new HashMap<>();
                        for (Object key : ((Map) quizDataObject).keySet()) {
                            String value = ((Map) quizDataObject).get(key).toString().replaceAll("\"", "\\\"");
                            quizDataDict.put(key, value);
                        }
                        quizData.put("quizDataDictionary", quizDataDict);
                    }
                    events.add(quizData);
                }
                else {
                    events.add(eventObject);
                }
            }
            params.put("events", events);
        }
    }

    private static String createAlphabeticalJsonString(Map<String, Object> parameters) {
        // The fixed suffix follows the serialized map before it is hashed.
        return String.format("%1$sm3g3gyn4gyl0fa5z", stringFromMap(parameters));
    }

    /**
     * Strings are quoted, numbers written plainly, and maps and collections serialized
     * recursively. Object[] elements go straight to joinArray rather than through this method.
     * Anything else, such as Boolean or null, becomes an empty string, so {"f":true} yields
     * {"f":}.
     */
    private static String stringFromObject(Object object) {
        if (object instanceof String) {
            return String.format("\"%1$s\"", object.toString().replaceAll("\"", "\\\""));
        }
        else if (object instanceof Number) {
            return object.toString();
        }
        else if (object instanceof Map) {
            return stringFromMap((Map<String, Object>) object);
        }
        else if (object instanceof Object[]) {
            return String.format("[%1$s]", CommonUtil.joinArray((Object[]) object, ","));
        }
        else if (object instanceof Collection) {
            List<String> strings = new ArrayList<>();
            for (Object o : (Collection) object) {
                strings.add(stringFromObject(o));
            }
            return String.format("[%1$s]", CommonUtil.joinCollection(strings, ","));
        }
        return "";
    }

    private static String stringFromMap(Map<String, Object> map) {
        List<Object> keys = new ArrayList<>(map.keySet());
        // Keys sort by their text form, so number keys sort as text and 10 comes before 9. Keys
        // that are neither string nor number compare as "" and sort first.
        Collections.sort(keys, (lhs, rhs) -> {
            String key1 = "";
            if (lhs instanceof String || lhs instanceof Number) {
                key1 = lhs.toString();
            }
            String key2 = "";
            if (rhs instanceof String || rhs instanceof Number) {
                key2 = rhs.toString();
            }
            return key1.compareTo(key2);
        });

        List<String> elements = new ArrayList<>();
        for (Object keyObject: keys) {
            // Keys of other types leave this null, which the format prints as null.
            String keyString = null;
            if (keyObject instanceof String) {
                keyString = String.format("\"%1$s\"", keyObject.toString().replaceAll("\"", "\\\""));
            }
            else if (keyObject instanceof Number) {
                keyString = keyObject.toString();
            }

            String valueString = stringFromObject(map.get(keyObject));
            // For example, {"b":1,"a":"x"} becomes {"a":"x","b":1}.
            String element = String.format("%1$s:%2$s", keyString, valueString);
            elements.add(element);
        }

        return String.format("{%1$s}", CommonUtil.joinCollection(elements, ","));
    }

    /**
     * Sent from the main thread through the application's LocalBroadcastManager, carrying success
     * under EXTRA_SUCCESS.
     */
    public static void broadcast(final String action, final boolean success) {
        AsyncJob.doOnMainThread(() -> {
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_SUCCESS, success);
            LocalBroadcastManager.getInstance(BlinkApplication.get()).sendBroadcast(intent);
        });
    }

    /**
     * No extra is attached, so receivers reading EXTRA_SUCCESS get their own default.
     */
    public static void broadcast(final String action) {
        AsyncJob.doOnMainThread(() -> {
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(BlinkApplication.get()).sendBroadcast(intent);
        });
    }
}
