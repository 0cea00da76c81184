/*
 * Counts how often image asset numbers are displayed on each calendar day and uploads the totals.
 * Counts are held in a map keyed by a yyyy-MM-dd date, loaded from Settings when the singleton is
 * created and written back after every change. Each report also starts a background sync. All
 * access to the map goes through synchronized methods on the single instance, so a running upload
 * blocks new reports until it finishes.
 */
package com.nortedor.util;

import android.text.TextUtils;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.api.serivce.GettyService;
import com.nortedor.model.getty.AssetUsage;
import com.nortedor.model.getty.AssetUsages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GettyUsageManager
{
	private static final String TAG = "GETTY_USAGE";

	private static final GettyUsageManager INSTANCE = new GettyUsageManager();
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is used only inside synchronized
	 * methods.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private Map<String, AssetUsages> mAssetUsages;

	private GettyUsageManager()
	{
		mAssetUsages = Settings.getGettyUsages();

		if(mAssetUsages == null)
		{
			mAssetUsages = new HashMap<>();
		}
	}

	public static GettyUsageManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Skips empty asset numbers. On the first report of a day, a new AssetUsages is created and
	 * stored under that date.
	 */
	public synchronized void reportAssetNumbersDisplayed(List<String> assetNumbers)
	{
		if(CommonUtil.isEmpty(assetNumbers))
		{
			return;
		}

		String currentDate = DATE_FORMAT.format(new Date());
		AssetUsages assetUsages = mAssetUsages.get(currentDate);

		if(assetUsages == null)
		{
			assetUsages = new AssetUsages();
		}

		for(String assetNumber : assetNumbers)
		{
			if(TextUtils.isEmpty(assetNumber))
			{
				continue;
			}

			assetUsages.incrementUsage(currentDate, assetNumber);
		}

		mAssetUsages.put(currentDate, assetUsages);

		L.d(TAG, "Put ("+currentDate+", " + assetUsages + ")");

		persistUsage();
		syncInBackground();
	}

	/**
	 * Flattens every day's usages into one list and sends them. The map is cleared and persisted
	 * only after a successful send, so a failure keeps the counts for the next attempt.
	 */
	private synchronized void syncUsage()
	{
		if(mAssetUsages.isEmpty())
		{
			return;
		}

		try
		{
			List<AssetUsage> assetUsageList = new ArrayList<>();

			for(AssetUsages usage : mAssetUsages.values())
			{
				assetUsageList.addAll(usage.getAssetUsages().values());
			}

			GettyService.sendAssetUsages(assetUsageList);

			mAssetUsages.clear();

			L.d(TAG, "Successfully synced");

			persistUsage();
		}
		catch(Exception e)
		{
			L.e(e);
		}
	}

	private synchronized void persistUsage()
	{
		Settings.saveGettyUsages(mAssetUsages);

		L.d(TAG, "Persisted " + mAssetUsages);
	}

	public void syncInBackground()
	{
		AsyncJob.doInBackground(this::syncUsage);
	}
}
