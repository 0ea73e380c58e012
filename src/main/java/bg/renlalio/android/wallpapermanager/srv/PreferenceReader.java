/*
 * Reads the app's settings from the default SharedPreferences. Each reader falls back to a default
 * when a value is missing or invalid. InitPreferences writes the effective values back, so the
 * stored settings match what the readers return.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import bg.renlalio.android.wallpapermanager.R;

import java.util.Arrays;
import java.util.List;

public class PreferenceReader {

	private static boolean def_val_automatic_update = true;
	private static boolean def_val_restrict_background_data = false;
	private static int def_val_max_images = 5;

	public static boolean GetAutomaticUpdate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs != null ? prefs.getBoolean(
		        context.getString(R.string.pref_key_update_wallpaper),
		        def_val_automatic_update) : def_val_automatic_update;
	}

	public static boolean GetRestrictBackgroundData(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs != null ? prefs.getBoolean(
		        context.getString(R.string.pref_key_restrict_background_data),
		        def_val_restrict_background_data) : def_val_restrict_background_data;
	}

	public static int GetMaxImages(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int result = def_val_max_images;

		if (prefs != null) {
			// The count is stored as a string and parsed. Non-numeric values and values of 0 or
			// less fall back to 5, so "abc" gives 5 and "10" gives 10.
			String maxImages = prefs.getString(context.getString(R.string.pref_key_max_images),
			        Integer.toString(def_val_max_images));

			try {
				int val = Integer.parseInt(maxImages);
				if (val > 0) {
					result = val;
				}
			} catch (Exception ex) {

			}
		}

		return result;
	}

	public static String GetImageSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		List<String> sizes = Arrays.asList(res.getStringArray(R.array.image_size_vals));
		String optimalSize = Utils.GetOptimalImageSize(context);
		// The default is the screen's optimal size if it appears in the allowed size array,
		// otherwise the array's first entry.
		String defaultSize = sizes.contains(optimalSize) ? optimalSize : sizes
		        .get(0);

		if (prefs != null && res != null) {
			String value = prefs.getString(context.getString(R.string.pref_key_image_size),
			        defaultSize);
			// A stored size that is not in the allowed array is ignored in favour of the default.
			if (sizes.contains(value)) {
				return value;
			}
		}

		return defaultSize;
	}

	// ensure corresponding UI elements hold fixed values
	public static void InitPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike the readers, this method uses prefs without a null check.
		SharedPreferences.Editor editor = prefs.edit();

		// Each reader's result is written back, replacing invalid entries; a stored "abc" max
		// count becomes "5". commit writes synchronously.
		editor.putBoolean(context.getString(R.string.pref_key_update_wallpaper),
		        GetAutomaticUpdate(context));
		editor.putString(context.getString(R.string.pref_key_max_images),
		        Integer.toString(GetMaxImages(context)));
		editor.putString(context.getString(R.string.pref_key_image_size), GetImageSize(context));
		editor.commit();
	}
}
