/*
 * Counts uses per asset id in a map of AssetUsage entries.
 */
package com.nortedor.model.getty;

import java.util.HashMap;
import java.util.Objects;

public class AssetUsages {

    HashMap<String, AssetUsage> mAssetUsages = new HashMap<>();

    /**
     * The date is kept only from an asset's first call; later calls just add one, so two calls for
     * the same id give quantity 2 with the first date.
     */
    public void incrementUsage(String date, String assetId) {
        AssetUsage assetUsage = mAssetUsages.get(assetId);

        if (assetUsage == null) {
            assetUsage = new AssetUsage();
            assetUsage.setAssetId(assetId);
            assetUsage.setUsageDate(date);
        }

        assetUsage.setQuantity(assetUsage.getQuantity() + 1);
        mAssetUsages.put(assetId, assetUsage);
    }

    public HashMap<String, AssetUsage> getAssetUsages() {
        return mAssetUsages;
    }

    @Override
    public String toString() {
        return Objects.toString(mAssetUsages);
    }
}
