/*
 * Builds image URLs by adding a name plus ".jpg" to the S3 base URLs that init stores. It loads
 * them into ImageViews with Picasso for profile, placeholder and name-only loads, and with Glide
 * for sized loads. init must run before anything else, because the URL builders, the invalidation
 * set and the request options all read the static fields it sets. invalidateParseId makes the next
 * profile load for that id skip Picasso's caches once. Glide requests use the URL's last-modified
 * time from ImageCacheExpiration as their cache signature.
 */
package com.nortedor.api;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nortedor.R;
import com.nortedor.util.ImageCacheExpiration;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashSet;

public class ImageManager {

	private static String sImageUrl;		//Used for S3 stored images
	private static String sProfileImageUrl;	//Used for profile images stored on s3
	/**
	 * Parse ids whose next profile load must skip the memory and disk caches. Each id is removed
	 * after one such load.
	 */
	private static HashSet<String> sInvalidatedParseIds;
	private static ImageCacheExpiration sCacheExpiration;

	
	public static void init() {
		// Setup Image Urls
		sProfileImageUrl = ApiConstants.getUrlS3Profile();
		sImageUrl = ApiConstants.getUrlS3Image();
		
		sInvalidatedParseIds = new HashSet<>();
		// The expiration table comes from Settings once, here, and is shared by every later Glide
		// request.
		sCacheExpiration = Settings.getImageCacheExpiration();
		L.d("IMAGE_CACHE", "Initialized with " + sCacheExpiration.getEntries().size() + " entries");
	}
	
	public static void loadParseImage(String parseId, ImageView imageView) {
		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. The profile placeholder
		// appears both while loading and when the load fails.
		RequestCreator requestCreator = Picasso.get().load(getProfileImageUrl(parseId)).config(Bitmap.Config.RGB_565).placeholder(R.drawable.profile_placeholder).error(R.drawable.profile_placeholder);
		if (sInvalidatedParseIds.contains(parseId)) {
			// The bypass is used once and the id is then dropped from the set, so later loads use
			// the caches again until the id is invalidated anew.
			requestCreator.networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE);
			sInvalidatedParseIds.remove(parseId);
		}
		requestCreator.into(imageView);
	}
	
	public static void loadPlaceholder(ImageView imageView) {
		Picasso.get().load(R.drawable.profile_placeholder).config(Bitmap.Config.RGB_565).into(imageView);
	}
	
	public static void loadImageByName(String imageName, ImageView imageView) {
		Picasso.get().load(getImageNameUrl(imageName)).config(Bitmap.Config.RGB_565).into(imageView);
	}

	public static void loadImageByUrl(String url, ImageView imageView, int width, int height) {
		// override makes Glide decode to width by height instead of the view's measured size.
		RequestOptions options = getRequestOptions(url).override(width, height);
		Glide.with(imageView).load(url).apply(options).into(imageView);
	}

	public static void loadImageByName(String imageName, ImageView imageView, int width, int height) {
		loadImageByUrl(getImageNameUrl(imageName), imageView, width, height);
	}

	// Loads into the given target with hardware bitmaps disallowed.
	public static void loadImageByName(String imageName, ImageView imageView, Target<Drawable> target, int width, int height) {
		String url = getImageNameUrl(imageName);
		// The software-only options are used because the bitmap goes to a custom Target, which may
		// need to read or draw its pixels in software.
		RequestOptions options = getRequestOptionsForSoftware(url).override(width, height);
		Glide.with(imageView).load(url).apply(options).into(target);

	}

	public static void invalidateParseId(String parseId) {
		// Evicting the URL from Picasso only clears its memory cache. Marking the id also makes
		// the next loadParseImage skip the network cache.
		sInvalidatedParseIds.add(parseId);
		Picasso.get().invalidate(getProfileImageUrl(parseId));
	}

	public static void invalidateImageName(String imageName) {
		Picasso.get().invalidate(getImageNameUrl(imageName));
	}

	public static String getProfileImageUrl(String parseId) {
		// The prefix is used exactly as given, with no separator added. A prefix P and id "abc"
		// give P + "abc.jpg", so P must carry any trailing slash.
		return String.format("%1$s%2$s.jpg", sProfileImageUrl, parseId);
	}

	public static String getImageNameUrl(String imageName) {
		return String.format("%1$s%2$s.jpg", sImageUrl, imageName);
	}

	public static String getFacebookImageUrl(String userId) {
		return "https://graph.facebook.com/" + userId + "/picture?type=square&width=512&height=512";
	}


	public static ImageCacheExpiration getCacheExpiration() {return sCacheExpiration;}

	public static RequestOptions getRequestOptions(String url) {
		// When the stored last-modified value for a URL changes, the signature changes too, so
		// Glide treats it as a new cache entry and fetches again.
		long millis = sCacheExpiration.getLastModified(url);
		return new RequestOptions().signature(new ObjectKey(millis)).format(DecodeFormat.PREFER_RGB_565);
	}

	public static RequestOptions getRequestOptionsForSoftware(String url) {
		long millis = sCacheExpiration.getLastModified(url);
		return new RequestOptions().signature(new ObjectKey(millis)).format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig();
	}


	public static Uri getDrawableUri(Context c, int resId) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
				"://" + c.getResources().getResourcePackageName(resId)
				+ '/' + c.getResources().getResourceTypeName(resId)
				+ '/' + c.getResources().getResourceEntryName(resId) );
	}




}
