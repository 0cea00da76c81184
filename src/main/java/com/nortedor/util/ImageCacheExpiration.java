/*
 * Records, for each image URL, the newest last-modified time seen, serialised by Gson under the
 * key entries. Any writer creates the map lazily, and setLastModified only ever moves a timestamp
 * forward. The init methods seed a URL only when it has no recorded time; the set methods push
 * newer times. The promotion helpers apply this to both the image and featured-image URLs, and the
 * video ad helpers to the single image URL.
 */
package com.nortedor.util;

import com.nortedor.api.ImageManager;
import com.nortedor.model.VideoAd;
import com.nortedor.model.event.Promotion;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * POJO for image caching: maps an image url to its last modified time.
 */
public class ImageCacheExpiration
{
	public static final String TAG = "IMAGE_CACHE";

	@SerializedName("entries")
	private HashMap<String, Entry> mEntries;

	public HashMap<String, Entry> getEntries()
	{
		return mEntries;
	}

	public void setEntries(HashMap<String, Entry> entries)
	{
		mEntries = entries;
	}

	/**
	 * Returns 0 for an unknown URL or when no entries exist, which the init methods treat as not
	 * yet recorded.
	 */
	public long getLastModified(String url)
	{
		return mEntries != null && mEntries.containsKey(url) ? mEntries.get(url).mLastModified : 0;
	}

	/**
	 * Keeps the larger timestamp: with 100 stored, 90 is ignored and 150 replaces it. A new URL is
	 * stored only when lastModified is above 0, because a fresh Entry starts at 0.
	 */
	public void setLastModified(String url, long lastModified)
	{
		if(mEntries == null)
		{
			mEntries = new HashMap<>();
		}

		Entry entry = mEntries.get(url);

		if(entry == null)
		{
			entry = new Entry();
		}

		if(entry.mLastModified < lastModified)
		{
			entry.mUrl = url;
			entry.mLastModified = lastModified;

			mEntries.put(url, entry);

			L.d(TAG, "Updated: (" + url + ", " + lastModified + ")");
		}
	}

	/**
	 * Seeds a time only when none is recorded, so later calls leave an existing value alone.
	 */
	public void initForUrl(String url, long lastModified)
	{
		if(mEntries == null)
		{
			mEntries = new HashMap<>();
		}

		if(getLastModified(url) == 0)
		{
			setLastModified(url, lastModified);
		}
	}

	public void initPromotionIfNecessary(Promotion promotion, long lastModified)
	{
		if(mEntries == null)
		{
			mEntries = new HashMap<>();
		}

		String imageNameUrl = ImageManager.getImageNameUrl(promotion.getImageName());
		String featuredImageNameUrl = ImageManager.getImageNameUrl(promotion.getFeaturedImageName());

		initForUrl(imageNameUrl, lastModified);
		initForUrl(featuredImageNameUrl, lastModified);
	}

	public void setForPromotion(Promotion promotion, long lastModified)
	{
		if(mEntries == null)
		{
			mEntries = new HashMap<>();
		}

		String imageNameUrl = ImageManager.getImageNameUrl(promotion.getImageName());
		String featuredImageNameUrl = ImageManager.getImageNameUrl(promotion.getFeaturedImageName());

		setLastModified(imageNameUrl, lastModified);
		setLastModified(featuredImageNameUrl, lastModified);
	}

	public void initVideoAdIfNecessary(VideoAd videoAd, long lastModified)
	{
		if(mEntries == null)
		{
			mEntries = new HashMap<>();
		}

		String imageNameUrl = ImageManager.getImageNameUrl(videoAd.getImageName());

		initForUrl(imageNameUrl, lastModified);
	}

	public void setForVideoAd(VideoAd videoAd, long lastModified)
	{
		if(mEntries == null)
		{
			mEntries = new HashMap<>();
		}

		String imageNameUrl = ImageManager.getImageNameUrl(videoAd.getImageName());

		setLastModified(imageNameUrl, lastModified);
	}

	/**
	 * Holds the same URL as its map key, alongside the timestamp.
	 */
	public static class Entry
	{
		@SerializedName("lastModified")
		long mLastModified;

		@SerializedName("url")
		String mUrl;

		public Entry()
		{
			// no-op
		}

		public String getUrl()
		{
			return mUrl;
		}

		public long getLastModified()
		{
			return mLastModified;
		}

		public void setUrl(String url)
		{
			mUrl = url;
		}

		public void setLastModified(long lastModified)
		{
			mLastModified = lastModified;
		}
	}
}
