/*
 * Reports asset usages to a remote image service's REST API as one JSON batch, authenticating with
 * an OAuth client-credentials token kept in a static field. sendAssetUsages first asks
 * getAccessToken for a token. getAccessToken returns the cached one while it is unexpired;
 * otherwise it posts the API key and secret as a form to the token URL, with a User-Agent built by
 * getUserAgent. The batch then goes out as a PUT to a URL ending in a generated report id,
 * carrying the API key and the token as Bearer. Upload failures are logged, reported to analytics
 * and rethrown, while a token error response makes the send return quietly.
 */
package com.nortedor.api.serivce;

import com.nortedor.api.ApiConstants;
import com.nortedor.model.getty.AccessToken;
import com.nortedor.model.getty.AssetUsage;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Date;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GettyService {

    private static final String API_CLIENT_VERSION = "2.1.1";
    private static final String BASE_URL = "https://api.gettyimages.com/v3";
    private static final String O_AUTH_URL = "https://connect.gettyimages.com/oauth2/token";

    private static final String USAGE_BATCHES = "/usage-batches";

    /**
     * Shared by every call to sendAssetUsages; getAccessToken either replaces it with a fresh
     * token or leaves it null.
     */
    private static AccessToken sAccessToken;

    public static void sendAssetUsages(Collection<AssetUsage> assetUsages) throws Exception {
        // Returns before any network call, including the token request, when the collection is
        // null or empty.
        if (CommonUtil.isEmpty(assetUsages)) return;

        AccessToken accessToken = getAccessToken();
        // Null means the token endpoint answered with an "error" field; nothing is sent and the
        // caller sees no exception.
        if (accessToken == null) return;

        long timestamp = System.currentTimeMillis() / 1000;
        Random random = new Random();
        // nextInt(9000) yields 0..8999, so after adding 1001 the value ranges from 1001 to 10000.
        int randomInt = random.nextInt(9000) + 1000 + 1;
        // The long is concatenated with the player id string, so timestamp 1234, id "abc" and
        // random 4321 give "1234abc4321".
        String reportUsageId = timestamp + Settings.getPlayer().getParseId() + randomInt;
        String endPoint = BASE_URL + USAGE_BATCHES + "/" + reportUsageId;

        JsonArray jsonArray = new JsonArray();
        Gson gson = new Gson();
        // Each usage is turned into a JSON tree by Gson reflection on its fields and collected
        // under the "asset_usages" key.
        for (AssetUsage assetUsage : assetUsages) {
            jsonArray.add(gson.toJsonTree(assetUsage));
        }

        JsonObject body = new JsonObject();
        body.add("asset_usages", jsonArray);

        Request request = new Request.Builder()
                .url(endPoint)
                .put(RequestBody.create(MediaType.get("application/json"), gson.toJson(body)))
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Api-Key", ApiConstants.getGettyApiKey())
                .addHeader("Authorization", "Bearer " + accessToken.getAccessToken())
                .build();

        try {
            Response response = new OkHttpClient().newCall(request).execute();
            // Only 2xx codes count as success; any other code becomes an exception so it takes the
            // same logging path as network errors.
            if (response.code() >= 200 && response.code() < 300) {
                // Success
            } else {
                throw new Exception("HTTP " + response.code());
            }
        } catch (Exception e) {
            // Network failures and non-2xx codes alike are logged and sent to analytics, then
            // rethrown to the caller.
            L.e(e);
            Analytics.error(ServiceType.GETTY, "sendAssetUsages", e);
            throw e;
        }
    }

    private static AccessToken getAccessToken() throws Exception {
        // The cached token is reused only when it has a token string and its expiration, in epoch
        // milliseconds, is still ahead of now.
        if (sAccessToken != null && sAccessToken.getAccessToken() != null && sAccessToken.getExpiration() > System.currentTimeMillis()) {
            return sAccessToken;
        }
        // Clearing first means a refresh that fails, through an error body or an exception, leaves
        // no stale token behind.
        sAccessToken = null;

        String grantType = "client_credentials";

        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", grantType)
                .add("client_id", ApiConstants.getGettyApiKey())
                .add("client_secret", ApiConstants.getGettyApiSecret())
                .build();

        Request request = new Request.Builder()
                .url(O_AUTH_URL)
                .post(formBody)
                .addHeader("User-Agent", getUserAgent())
                .build();

        Response response = new OkHttpClient().newCall(request).execute();
        // The body is parsed whatever the HTTP status, and a failure is recognised only by an
        // "error" key in it.
        JsonObject responseJson = new Gson().fromJson(response.body().string(), JsonObject.class);

        if (responseJson.has("error")) {
            // JsonElement.toString keeps JSON quoting, so a string error is logged with its
            // quotes.
            String errMessage = responseJson.get("error").toString();
            L.w("getAccessToken", errMessage);
            Analytics.error(ServiceType.GETTY, "getAccessToken", new Exception(errMessage));
            return null;
        }

        String token = responseJson.get("access_token").getAsString();
        int expiresIn = responseJson.get("expires_in").getAsInt();
        // Expiration is now in milliseconds plus expires_in times 60; for example, expires_in 1800
        // adds 108000 ms.
        Date expiry = new Date(System.currentTimeMillis() + expiresIn * 60);

        sAccessToken = new AccessToken();
        sAccessToken.setAccessToken(token);
        sAccessToken.setExpiration(expiry.getTime());

        return sAccessToken;
    }

    /**
     * Uses the http.agent property when it is set, flattening it, so "X/1 (A; B)" becomes "X/1; A;
     * B". Otherwise it builds "os; arch; Java version" from system properties. Either way the
     * result is wrapped as the SDK name and client version followed by that text in parentheses.
     */
    private static String getUserAgent() {
        String userAgent = System.getProperty("http.agent");

        if (userAgent != null) {
            userAgent = userAgent.replace(")", "");
            userAgent = userAgent.replace(" (", "; ");
        } else {
            String os_name = System.getProperty("os.name");
            String os_arch = System.getProperty("os.arch");
            String java_version = System.getProperty("java.version");
            userAgent = String.format("%s; %s; Java %s", os_name, os_arch, java_version);
        }

        userAgent = String.format("GettyImagesSDK/%s (%s)", API_CLIENT_VERSION, userAgent);

        return userAgent;
    }
}
