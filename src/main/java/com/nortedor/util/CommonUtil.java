/*
 * Static helpers shared across the app: converting dp to pixels, looking up resources, controlling
 * the keyboard, checking whether activities and weakly held listeners are still alive, joining
 * values into strings, building styled score and duration text, testing for null or empty,
 * querying the device, and extracting text from JSON-shaped error messages. Many helpers get their
 * Context from BlinkApplication.get() instead of taking one, so they need the application instance
 * to exist. Only the two getString overloads cope with it being absent. The three join helpers
 * share properSeparatedString to drop a trailing delimiter. isWeakListenerValid and isContextValid
 * both defer to isActivityExists when the object is an Activity.
 */
package com.nortedor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Lifecycle;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CommonUtil
{
	/**
	 * Metres per statute mile; divide a distance in metres by this to get miles.
	 */
	public static final double ONE_MILE = 1609.344;

	/**
	 * The two replace calls bind to the package literal only, not to the whole URL, so they strip
	 * .dev or .prod from the id before it is appended to the store address.
	 */
	public static final String PLAY_URL = "https://play.google.com/store/apps/details?id=" + "com.nortedor.ln"
			.replace(".dev", "").replace(".prod", "");

	/**
	 * Three days in milliseconds, which is 259,200,000.
	 */
	public static final long PERMISSION_DIALOG_MIN_RETRY = TimeUnit.DAYS.toMillis(3);

	/**
	 * Private so the utility class cannot be instantiated.
	 */
	private CommonUtil()
	{
		// no-op
	}

	/**
	 * Converts with the application's display metrics, so 16dp on a screen with density 2.0 gives
	 * 32.0px.
	 */
	public static float dpToPx(final float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp,
				BlinkApplication.get().getResources().getDisplayMetrics());
	}

	/**
	 * Looks up a drawable by entry name in the given package. getIdentifier returns 0 when no such
	 * resource exists, so callers must check for 0.
	 */
	public static int getDrawableRes(Resources resources, String name, String appName)
	{
		return resources.getIdentifier(name, "drawable", appName);
	}

	/**
	 * Same lookup as getDrawableRes but for string resources; returns 0 when the name is missing.
	 */
	public static int getStringRes(Resources resources, String name, String appName)
	{
		return resources.getIdentifier(name, "string", appName);
	}

	public static String getResourcePath(Context context, int id)
	{
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ context.getResources().getResourcePackageName(id) + '/'
				+ context.getResources().getResourceTypeName(id) + '/'
				+ context.getResources().getResourceEntryName(id);
	}

	public static void hideKeyboard(@NonNull Activity context)
	{
		InputMethodManager inputMethodManager =
				(InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

		View currentFocus = context.getCurrentFocus();

		// When nothing has focus, a new unattached View stands in so there is an object to read a
		// window token from.
		if(currentFocus == null)
		{
			currentFocus = new View(context);
		}

		if(inputMethodManager != null)
		{
			inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
					0);
		}
	}

	public static void showKeyboard(EditText editText)
	{
		((InputMethodManager) editText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE))
				.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Returns false when the referent has been garbage-collected or is an Activity that is
	 * finishing or destroyed. Any other live object counts as valid.
	 */
	public static boolean isWeakListenerValid(@NonNull WeakReference<?> listener)
	{
		boolean valid = true;

		Object object = listener.get();

		if(object == null ||
				(object instanceof Activity && !isActivityExists((Activity) object)))
		{
			valid = false;
		}

		return valid;
	}

	/**
	 * Treats null, destroyed and finishing activities alike as gone, so a call made after finish()
	 * already returns false.
	 */
	public static boolean isActivityExists(Activity activity)
	{
		boolean activityExists = true;

		if(activity == null ||
				activity.isDestroyed() ||
				activity.isFinishing())
		{
			activityExists = false;
		}

		return activityExists;
	}

	/**
	 * A non-activity context such as the application is valid whenever it is non-null; an activity
	 * must also pass isActivityExists.
	 */
	public static boolean isContextValid(Context context)
	{
		return context != null && (!(context instanceof Activity) || isActivityExists((Activity) context));
	}

	/**
	 * Only an AppCompatActivity exposes a Lifecycle here, so any other context, including a plain
	 * Activity, reports false. RESUMED is the highest lifecycle state, so isAtLeast(RESUMED) means
	 * exactly resumed.
	 */
	public static boolean isActivityInForeground(Context context)
	{
		boolean inForeground = false;

		if(context instanceof AppCompatActivity)
		{
			Lifecycle.State activityLifecycleState = ((AppCompatActivity) context).getLifecycle().getCurrentState();

			inForeground = activityLifecycleState.isAtLeast(Lifecycle.State.RESUMED);
		}

		return inForeground;
	}

	/**
	 * Null elements are skipped, but count still includes them, so a delimiter can be left after
	 * the last printed element; properSeparatedString then strips it. Example: [a, null] with ","
	 * builds "a," and returns "a".
	 */
	public static String joinCollection(Collection<?> collection, String delimiter)
	{
		if(isEmpty(collection))
		{
			return "";
		}

		StringBuilder stringBuilder = new StringBuilder();

		int index = 0;
		int count = collection.size();

		for(final Object object : collection)
		{
			if(object == null) continue;

			stringBuilder.append(object);

			if(index < count - 1)
			{
				stringBuilder.append(delimiter);
			}

			index++;
		}

		return properSeparatedString(stringBuilder.toString(), delimiter);
	}

	/**
	 * Decides on a delimiter by array index. [a, b, null] builds "a,b," before the trailing comma
	 * is cut, while [a, null, b] gives "a,b" directly.
	 */
	public static String joinArray(Object[] array, String delimiter)
	{
		if(array == null || array.length == 0)
		{
			return "";
		}

		StringBuilder result = new StringBuilder();

		for(int i = 0; i < array.length; i++)
		{
			Object item = array[i];

			if (item == null) continue;

			result.append(item);

			if(i < array.length - 1)
			{
				result.append(delimiter);
			}
		}

		return properSeparatedString(result.toString(), delimiter);
	}

	/**
	 * Encodes each flag as 1 or 0, so {true, false, true} joined with "-" gives "1-0-1".
	 */
	public static String joinBooleanArray(boolean[] array, String delimiter)
	{
		if(array == null || array.length == 0)
		{
			return "";
		}

		StringBuilder result = new StringBuilder();

		for(int i = 0; i < array.length; i++)
		{
			boolean item = array[i];

			result.append(item ? "1" : "0");

			if(i < array.length - 1)
			{
				result.append(delimiter);
			}
		}

		return properSeparatedString(result.toString(), delimiter);
	}

	/**
	 * Removes at most one trailing copy of the delimiter. A null delimiter leaves the text
	 * untouched.
	 */
	private static String properSeparatedString(String target, String delimiter)
	{
		String result;

		if(delimiter == null)
		{
			result = target;
		}
		else if(target.endsWith(delimiter))
		{
			result = target.substring(0, target.length() - delimiter.length());
		}
		else
		{
			result = target;
		}

		return result;
	}

	/**
	 * Defaults the alpha of the part after the space to 90 out of 255, about 35% opacity.
	 */
	public static SpannableString getScoreSpannable(int points, int color)
	{
		return getScoreSpannable(points, color, 90);
	}

	/**
	 * Keeps the part after the space at its normal size, a relative size of 1.0.
	 */
	public static SpannableString getScoreSpannable(int points, final int color, final int pointsColorAlpha)
	{
		return getScoreSpannable(points, color, pointsColorAlpha, 1.0f);
	}

	/**
	 * Splits the formatted home_points text at its first space. The part before the space keeps
	 * the full color; the rest gets the alpha-reduced color and is scaled by pointsRelativeSize.
	 * The resource text must contain a space, because indexOf returning -1 would give an invalid
	 * span end.
	 */
	public static SpannableString getScoreSpannable(int points,
													final int color,
													final int pointsColorAlpha,
													float pointsRelativeSize)
	{
		String stringPoints = BlinkApplication.get().getString(R.string.home_points, points);
		// pointsColorAlpha replaces the alpha of color and is expected in the range 0..255.
		int alphaColor = ColorUtils.setAlphaComponent(color, pointsColorAlpha);

		SpannableString spannableString = new SpannableString(stringPoints);

		spannableString.setSpan(new ForegroundColorSpan(color), 0, stringPoints.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(alphaColor), stringPoints.indexOf(" ") + 1, stringPoints.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new RelativeSizeSpan(pointsRelativeSize), stringPoints.indexOf(" ") + 1, stringPoints.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		return spannableString;
	}

	/**
	 * Formats with Locale.US so the decimal separator is always a point, e.g. 12.345 becomes
	 * "12.3". As in getScoreSpannable, the text before the first space keeps the full color and
	 * the rest uses alpha 90.
	 */
	public static SpannableString getDurationSpannable(float duration, final int color)
	{
		String stringDuration = BlinkApplication.get().getString(R.string.leaderboard_duration,
				String.format(Locale.US, "%.1f", duration));
		int alphaColor = ColorUtils.setAlphaComponent(color, 90);

		SpannableString spannableString = new SpannableString(stringDuration);

		spannableString.setSpan(new ForegroundColorSpan(color), 0, stringDuration.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(alphaColor), stringDuration.indexOf(" ") + 1, stringDuration.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		return spannableString;
	}

	public static int getColor(int resource)
	{
		return ContextCompat.getColor(BlinkApplication.get(), resource);
	}

	/**
	 * Locale.US keeps digits and month names the same whatever the device locale.
	 * TimeZone.getTimeZone falls back to GMT for an unrecognised id instead of failing.
	 */
	public static SimpleDateFormat getDateFormat(@NonNull String format, @NonNull String timeZoneId)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);

		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));

		return dateFormat;
	}

	/**
	 * alpha is a fraction in 0..1, scaled to 0..255 and truncated, so 0.5 gives 127. The original
	 * alpha of color is discarded.
	 */
	public static int modifyAlpha(int color, float alpha)
	{
		return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Needs at least one value; calling it with none throws ArrayIndexOutOfBoundsException. max(3,
	 * 9, 4) returns 9.
	 */
	public static int max(int... values)
	{
		int result = values[0];

		if(values.length > 1)
		{
			for(int i = 1; i < values.length; i++)
			{
				int value = values[i];

				if(value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	/**
	 * Looks only at the first element in iteration order, so [null, a] gives true but [a, null]
	 * gives false.
	 */
	public static boolean isEmptyOrContainsNull(Collection<?> collection)
	{
		return collection == null || collection.isEmpty() || collection.iterator().next() == null;
	}

	/**
	 * Same first-element rule as the Collection overload.
	 */
	public static boolean isEmptyOrContainsNull(Object[] array)
	{
		return array == null || array.length == 0 || array[0] == null;
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static Location newLocation(double latitude, double longitude)
	{
		Location location = new Location("");

		location.setLatitude(latitude);
		location.setLongitude(longitude);

		return location;
	}

	/**
	 * Returns null when the telephony service is not available.
	 */
	public static String getSimOperatorName()
	{
		TelephonyManager telephonyManager = (TelephonyManager) BlinkApplication.get()
				.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager != null? telephonyManager.getSimOperatorName() : null;
	}

	/**
	 * Total capacity of the data partition in bytes (block size times block count), not the free
	 * space.
	 */
	public static long getTotalInternalMemorySize()
	{
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

		return statFs.getBlockSizeLong() * statFs.getBlockCountLong();
	}

	/**
	 * Uses decimal gigabytes of 10^9 bytes, so 64,000,000,000 bytes gives 64.0.
	 */
	public static double getTotalInternalMemorySizeGb()
	{
		return getTotalInternalMemorySize() / 1000.0 / 1000.0 / 1000.0;
	}

	/**
	 * Accepts null. An IOException from close is logged as a warning and not rethrown.
	 */
	public static void close(Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch(IOException e)
			{
				L.w(e);
			}
		}
	}

	/**
	 * Returns null instead of throwing when the application instance is not available.
	 */
	public static String getString(@StringRes int resId)
	{
		return BlinkApplication.get() != null ? BlinkApplication.get().getString(resId) : null;
	}

	public static String getString(@StringRes int resId, Object... formatArgs)
	{
		return BlinkApplication.get() != null ? BlinkApplication.get().getString(resId, formatArgs) : null;
	}

	/**
	 * Parses the toString() of any object. Null, "12a" and out-of-range text all give 0 (parse
	 * failures are logged), so a failure looks the same as a real zero.
	 */
	public static int parseInt(Object o)
	{
		try
		{
			if(o != null)
			{
				return Integer.parseInt(o.toString());
			}
		}
		catch(Exception e)
		{
			L.w(e);
		}

		return 0;
	}

	/**
	 * Returns true when at least one activity can handle ACTION_VIEW for the URI. From API 23,
	 * MATCH_ALL returns every matching activity instead of only those left after default
	 * filtering.
	 */
	public static boolean canOpenUri(String uri)
	{
		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));

		PackageManager packageManager = BlinkApplication.get().getPackageManager();
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PackageManager.MATCH_ALL : 0;

		return !isEmpty(packageManager.queryIntentActivities(intent, flag));
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, and that case
	 * maps to false.
	 */
	public static boolean isPackageInstalled(String packageName)
	{
		PackageManager packageManager = BlinkApplication.get().getPackageManager();

		try
		{
			packageManager.getPackageInfo(packageName, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException ignored)
		{
		}

		return false;
	}

	/**
	 * Reads the global animator duration scale, defaulting to 1 when the setting is absent. Any
	 * other value, including 0 for animations off, counts as tweaked.
	 */
	public static boolean isAnimationScaleTweaked()
	{
		return android.provider.Settings.Global.getFloat(BlinkApplication.get().getContentResolver(),
				android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 1;
	}

	/**
	 * ValueAnimator.setDurationScale is not in the public SDK, so it is reached by reflection and
	 * invoked as a static method with a null receiver. It resets this process's animator speed to
	 * 1.0, and any failure is only logged.
	 */
	public static void applyAnimationScaleTweak()
	{
		if(isAnimationScaleTweaked())
		{
			try
			{
				Class.forName("android.animation.ValueAnimator")
						.getMethod("setDurationScale", float.class)
						.invoke(null, 1.0f);
			}
			catch(Exception e)
			{
				L.w(e);
			}
		}
	}

	/**
	 * Compares the calendar date (year, month, day) of timeMillis with the date one day from now,
	 * both in the default time zone. Calendar.add rolls the month and year over, so on 31 December
	 * a time on 1 January of the next year matches.
	 */
	public static boolean isTomorrow(long timeMillis)
	{
		Time midnight = new Time();
		midnight.set(timeMillis);

		int year = midnight.year;
		int month = midnight.month;
		int day = midnight.monthDay;

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		midnight.set(calendar.getTimeInMillis());

		return year == midnight.year
				&& month == midnight.month
				&& day == midnight.monthDay;
	}

	/**
	 * Mirrors isTomorrow with one day subtracted, so on 1 March any time on the last day of
	 * February matches.
	 */
	public static boolean isYesterday(long timeMillis)
	{
		Time midnight = new Time();
		midnight.set(timeMillis);

		int year = midnight.year;
		int month = midnight.month;
		int day = midnight.monthDay;

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		midnight.set(calendar.getTimeInMillis());

		return year == midnight.year
				&& month == midnight.month
				&& day == midnight.monthDay;
	}

	/**
	 * Upper-cases only the first character, using the default locale; null and empty input are
	 * returned as they are. "hello world" becomes "Hello world".
	 */
	public static String firstCaps(String target)
	{
		if(TextUtils.isEmpty(target))
		{
			return target;
		}

		return target.substring(0, 1).toUpperCase() + target.substring(1);
	}

	/**
	 * For {"error":{"parseError":"..."}} the parseError text is returned, and an error object
	 * without parseError is returned as JSON text. A message that parses but has no error key
	 * falls through to exception.toString(), as does an empty message.
	 */
	public static String getErrorMessage(Exception exception)
	{
		if(exception == null)
		{
			return "";
		}

		/*
		Try to extract error from exception message in style:
		{
			"error": "errorMessage"
		}

		if the message can't be parsed, return it unchanged;
		otherwise fall back to the exception's string form
		 */

		String message = exception.getMessage();

		if(!TextUtils.isEmpty(message))
		{
			try
			{
				Gson gson = new Gson();
				JsonObject errorBody = gson.fromJson(message, JsonObject.class);

				if(errorBody.has("error"))
				{
					JsonElement errorElement = errorBody.get("error");

					if(errorElement.isJsonPrimitive())
					{
						// toString() on a JSON primitive keeps its surrounding quotes, so
						// {"error":"Bad"} gives "Bad" with the quotes; removeUnnecessaryCharacters
						// strips only escaped inner quotes.
						return removeUnnecessaryCharacters(errorElement.toString());
					}
					else
					{
						// Error values that are neither primitive nor object, such as arrays, make
						// getAsJsonObject throw, which lands in the catch that returns the raw
						// message.
						JsonObject errorObject = errorElement.getAsJsonObject();

						if(errorObject.has("parseError"))
						{
							return removeUnnecessaryCharacters(errorObject.get("parseError").toString());
						}

						return errorObject.toString();
					}
				}
			}
			catch(Exception ignored)
			{
				return message;
			}
		}

		return exception.toString();
	}

	/**
	 * Deletes the sequences quote-backslash-quote and backslash-quote-quote, so the JSON text
	 * "\"Bad\"" (a string whose value is itself quoted) becomes Bad.
	 */
	private static String removeUnnecessaryCharacters(String original)
	{
		if(original == null)
		{
			return null;
		}

		String result = original;

		result = result.replace("\"\\\"", "");
		result = result.replace("\\\"\"", "");

		return result;
	}
}
