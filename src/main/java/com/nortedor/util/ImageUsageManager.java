package com.nortedor.util;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.api.serivce.ContentService;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manages the reporting and storage of daily asset usage.
 * <p>
 * Usage data is kept in local storage in a Map. To sync the data to Parse,
 * call syncInBackground().
 */
public class ImageUsageManager {
    private static final String TAG = "ASSET_USAGE";
    private static final ImageUsageManager INSTANCE = new ImageUsageManager();
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private Map<String, Integer> mAssetUsages;

    /**
     * Starts from counts persisted by earlier runs. It falls back to an empty map when none were
     * saved, so every other method can assume mAssetUsages is non-null.
     */
    private ImageUsageManager() {
        mAssetUsages = Settings.getAssetUsages();
        if (mAssetUsages == null) {
            mAssetUsages = new HashMap<>();
        }
    }

    public static ImageUsageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the number of displayed assets to today's count.
     */
    public synchronized void reportAssetNumbersDisplayed(List<String> assetIds) {
        if (CommonUtil.isEmpty(assetIds)) {
            return;
        }

        // Keys are local calendar days in "yyyy-MM-dd". Locale.US keeps the digits ASCII on any
        // device locale. Three ids reported twice on one day give that day's key a count of 6.
        String today = DATE_FORMAT.format(new Date());
        Integer usage = mAssetUsages.get(today);
        if (usage == null) {
            usage = 0;
        }
        usage += assetIds.size();
        mAssetUsages.put(today, usage);
        L.d(TAG, "Put (" + today + ", " + usage + ")");

        // Persisting before the upload keeps the increment if the upload fails or never runs.
        persistUsage();
        syncInBackground();
    }

    /**
     * Saves the usage of assets to Parse.
     */
    private synchronized void syncUsage() {
        if (mAssetUsages.isEmpty()) {
            return;
        }

        try {
            ContentService.saveUsageData(mAssetUsages);

            // Reset the usage data if synced successfully.
            mAssetUsages.clear();

            L.d(TAG, "Successfully synced");
            // Saves the emptied map so counts already uploaded are not sent again after a restart.
            persistUsage();
        } catch (ParseException e) {
            // The map is left untouched on failure, so those counts go out with the next sync.
            L.e(e);
        }
    }

    /**
     * Persists the usage of assets locally.
     */
    private synchronized void persistUsage() {
        Settings.saveAssetUsages(mAssetUsages);
        L.d(TAG, "Persisted " + mAssetUsages);
    }

    /**
     * Saves the usage of assets to Parse on a background thread.
     */
    public void syncInBackground() {
        // Each call starts its own job. Because syncUsage is synchronized, overlapping jobs upload
        // one at a time, and a later job sees the map already cleared.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                syncUsage();
            }
        });
    }

}
