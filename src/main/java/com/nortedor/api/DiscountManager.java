/*
 * Rebuilds a static map of discounts, keyed by parse id, from the local database. Video ads are
 * reloaded first. Only discounts that are live and not beta-only are kept. Any exception is logged
 * and reported to Analytics instead of being thrown.
 */
package com.nortedor.api;

import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.event.Discount;
import com.nortedor.model.event.Region;
import com.nortedor.util.Analytics;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscountManager {
	
	private static HashMap<String, Discount> sDiscounts;
	
	public static void loadDiscounts() {
		// TODO Change to background thread (AsyncTask)
		try {
			clear();
			
			// Video Ads load before the Discounts
			VideoAdManager.loadVideoAds();
			
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			List<Discount> discounts = dbHelper.getDiscounts();
			dbHelper.close();

			sDiscounts = new HashMap<>();

			Region region = Settings.getFilterRegion();
			long millis = System.currentTimeMillis();

			for (Discount discount: discounts) {
				// Discounts that are not live or are beta-only are skipped and never reach the
				// map.
				if (!discount.isLive()) continue;
				if (discount.isBetaOnly()) continue;		// Hide Beta only specials
				// If two discounts share a parse id, the later one in the list overwrites the
				// earlier.
				sDiscounts.put(discount.getParseId(), discount);
			}
			
		} catch (Exception e) {
			L.e(e);
			Analytics.error(ServiceType.UNKNOWN, "loadDiscounts", e);
		}
	}
	
	/**
	 * Returns null until loadDiscounts has run far enough to assign the map. Callers get the live
	 * map itself, not a copy.
	 */
	public static Map<String, Discount> getDiscounts() {return sDiscounts;}
	
	private static void clear() {
		if (sDiscounts != null) sDiscounts.clear();
	}

}
