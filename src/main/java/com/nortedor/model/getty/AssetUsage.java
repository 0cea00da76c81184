/*
 * Gson model for one asset's usage count: the SerializedName annotations map the asset_id,
 * quantity and usage_date JSON keys to these fields, and the setters let AssetUsages create and
 * increment entries.
 */
package com.nortedor.model.getty;

import com.google.gson.annotations.SerializedName;

public class AssetUsage {
    @SerializedName("asset_id")
    private String mAssetId;

    @SerializedName("quantity")
    private int mQuantity;

    @SerializedName("usage_date")
    private String mUsageDate;

    public String getAssetId() {
        return mAssetId;
    }

    public void setAssetId(String assetId) {
        mAssetId = assetId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public String getUsageDate() {
        return mUsageDate;
    }

    public void setUsageDate(String usageDate) {
        mUsageDate = usageDate;
    }
}
