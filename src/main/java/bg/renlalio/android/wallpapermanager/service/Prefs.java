/*
 * Reads and writes the app's settings in the default shared preferences, with keys taken from
 * string resources. Each getter falls back to a fixed default when the preferences object is null
 * or a stored value is unusable, and saveAll writes those normalized values back in one commit.
 * Max images, image size and update method are stored as strings and parsed, while blur, darken
 * and the help version are stored as ints.
 */
package bg.renlalio.android.wallpapermanager.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import bg.renlalio.android.wallpapermanager.R;

import java.util.Arrays;
import java.util.List;

public class Prefs {
	
	/**
	 * commit writes synchronously, so the value is persisted before the method returns.
	 */
	public static void setHelpLastShown(Context context, int version) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(context.getString(R.string.pref_key_help_last_shown), version);		
		editor.commit();
	}
	
	public static void setLastWallpaper(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.pref_key_last_wallpaper), name);		
		editor.commit();		
	}

	/**
	 * Defaults to true, so updates stay on until the user turns them off.
	 */
	public static boolean isUpdateEnabled(Context context) {
		boolean result = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getBoolean(context.getString(R.string.pref_key_update_wallpaper), true);
		}
		return result;
	}

	public static boolean isRestrictBackground(Context context) {
		boolean result = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getBoolean(context.getString(R.string.pref_key_restrict_background_data), false);
		}
		return result;
	}

	/**
	 * Stored as a string: "12" gives 12, while "0", "-3" or non-numeric text all give 5.
	 */
	public static int getMaxImages(Context context) {
		int result = 5;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String defaultValue = Integer.toString(result);
			String value = prefs.getString(context.getString(R.string.pref_key_max_images), defaultValue);			
			try {
				result = Integer.parseInt(value);
				result = (result > 0) ? result : 5;
			} catch (Exception ex) {
				// ignore
			}
		}

		return result;
	}

	/**
	 * The default is the size FileUtils.findImageSize reports if it is one of the image_size_vals
	 * entries, otherwise the first entry. A stored value outside that array is replaced by the
	 * default, so callers get one of the array's values.
	 */
	public static String getImageSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources resources = context.getResources();
		List<String> sizes = Arrays.asList(resources.getStringArray(R.array.image_size_vals));
		String defValue = FileUtils.findImageSize(context);
		if (!sizes.contains(defValue)) {
			defValue = sizes.get(0);
		}
		String result = defValue;
		if ((prefs != null) && (resources != null)) {
			result = prefs.getString(context.getString(R.string.pref_key_image_size), defValue);
			if (!sizes.contains(result)) {
				result = defValue;
			}
		}
		return result;
	}
	
	/**
	 * Stored values are one-based: "3" gives 2, "1", "0" or "-5" give 0, and non-numeric text
	 * leaves 0.
	 */
	public static int getUpdateMethod(Context context) {
		int result = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String defaultValue = Integer.toString(result); 
			String value = prefs.getString(context.getString(R.string.pref_key_update_method), defaultValue);
			try {
				result = Integer.parseInt(value);
				// Correct ArrayList index if needed
				result = ((result - 1) <= 0) ? 0 : (result - 1);				
			} catch (Exception ex) {
				// ignore
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty string when no custom source was set.
	 */
	public static String getCustomSource(Context context) {
		String result = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getString(context.getString(R.string.pref_key_custom_source), result);			
		}
		return result;		
	}
	
	public static boolean isNotificationEnabled(Context context) {
		boolean result = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getBoolean(context.getString(R.string.pref_key_notification), false);
		}
		return result;
	}

	/**
	 * Returns an empty string when no wallpaper was recorded, which UpdateWallpaperService treats
	 * as having none.
	 */
	public static String getLastWallpaper(Context context) {
		String result = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getString(context.getString(R.string.pref_key_last_wallpaper), "");			
		}
		return result;		
	}
	
	/**
	 * Stored as an int, default 0.
	 */
	public static int getBlurImage(Context context) {
		int result = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getInt(context.getString(R.string.pref_key_blur_image), 0);
		}
		return result;	
	}
	
	/**
	 * Stored as an int, default 0.
	 */
	public static int getDarkenImage(Context context) {
		int result = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getInt(context.getString(R.string.pref_key_darken_image), 0);
		}
		return result;		
	}

	/**
	 * Rewrites every value through its getter so stored values are normalized. Update method is
	 * written back as the stored value, one above the index that its getter gives.
	 */
	public static void saveAll(Context context) {
		// All getters read the stored state before this editor commits, so each written value
		// reflects the settings as they were on entry.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.pref_key_update_wallpaper), isUpdateEnabled(context));
		editor.putString(context.getString(R.string.pref_key_max_images), Integer.toString(getMaxImages(context)));
		editor.putString(context.getString(R.string.pref_key_image_size), getImageSize(context));
		// The +1 undoes the getter's shift: stored "3" is written back as "3", while "0", "1" or
		// unparsable text all become "1".
		editor.putString(context.getString(R.string.pref_key_update_method), Integer.toString(getUpdateMethod(context) + 1));
		editor.putString(context.getString(R.string.pref_key_custom_source), getCustomSource(context));
		editor.putString(context.getString(R.string.pref_key_last_wallpaper), getLastWallpaper(context));
		editor.putBoolean(context.getString(R.string.pref_key_notification), isNotificationEnabled(context));
		editor.putInt(context.getString(R.string.pref_key_darken_image), getDarkenImage(context));
		editor.putInt(context.getString(R.string.pref_key_blur_image), getBlurImage(context));
		editor.commit();		
	}

	/**
	 * Returns -1 when no version was ever stored.
	 */
	public static int getHelpLastShown(Context context) {
		int result = -1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = prefs.getInt(context.getString(R.string.pref_key_help_last_shown), result);
		}
		return result;
	}
}
