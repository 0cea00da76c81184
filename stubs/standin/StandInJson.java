// Part of the stand-in for the game's Parse server (see GameServer): reads and writes the seed
// data and the saved state as JSON with Gson, dates and pointers written the way Parse's REST
// format writes them ({"__type":"Date","iso":..}, {"__type":"Pointer",..}); a seed date may be
// given relative to the time of loading ({"__type":"Date","rel":"+2d6h"}).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInJson {
    private static final Pattern REL = Pattern.compile("([+-]?\\d+)([dhm])");

    private StandInJson() {}

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static Object decode(JsonElement e, long now) {
        if (e == null || e instanceof JsonNull) return null;
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) list.add(decode(x, now));
            return list;
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            String type = o.has("__type") ? o.get("__type").getAsString() : null;
            if ("Date".equals(type)) {
                if (o.has("rel")) return new Date(now + relative(o.get("rel").getAsString()));
                try {
                    return iso().parse(o.get("iso").getAsString());
                } catch (Exception ex) {
                    throw new IllegalArgumentException("bad date " + o, ex);
                }
            }
            if ("Pointer".equals(type)) {
                return new GameServer.Pointer(o.get("className").getAsString(), o.get("objectId").getAsString());
            }
            // Any other __type, such as GeoPoint, File, Bytes or Relation, falls through here to a
            // plain map that keeps its __type key. Parse instead turns each of these into its own
            // type.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) map.put(en.getKey(), decode(en.getValue(), now));
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        BigDecimal n = p.getAsBigDecimal();
        if (n.scale() <= 0 || n.stripTrailingZeros().scale() <= 0) {
            long l = n.longValue();
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
            return l;
        }
        return n.doubleValue();
    }

    /** "+2d6h", "-30m": days, hours and minutes from now. */
    static long relative(String rel) {
        long ms = 0;
        Matcher m = REL.matcher(rel.replace(" ", ""));
        String sign = rel.trim().startsWith("-") ? "-" : "+";
        while (m.find()) {
            long v = Math.abs(Long.parseLong(m.group(1)));
            switch (m.group(2)) {
                case "d": ms += v * 86400000L; break;
                case "h": ms += v * 3600000L; break;
                default: ms += v * 60000L; break;
            }
        }
        return "-".equals(sign) ? -ms : ms;
    }

    static JsonElement encode(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Date) {
            JsonObject o = new JsonObject();
            o.addProperty("__type", "Date");
            o.addProperty("iso", iso().format((Date) v));
            return o;
        }
        if (v instanceof GameServer.Pointer) {
            GameServer.Pointer p = (GameServer.Pointer) v;
            JsonObject o = new JsonObject();
            o.addProperty("__type", "Pointer");
            o.addProperty("className", p.className);
            o.addProperty("objectId", p.objectId);
            return o;
        }
        if (v instanceof List) {
            JsonArray a = new JsonArray();
            for (Object x : (List<?>) v) a.add(encode(x));
            return a;
        }
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) o.add(String.valueOf(en.getKey()), encode(en.getValue()));
            return o;
        }
        return new JsonPrimitive(String.valueOf(v));
    }
}
