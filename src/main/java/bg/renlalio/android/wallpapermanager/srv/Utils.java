/*
 * Shared helpers for the image managers: downloading the feed and pictures into a folder, listing
 * folder contents, checking connectivity, logging and closing streams. It also picks the image
 * resolution that suits the display. Connectivity honours the Wi-Fi-only preference, and both
 * download helpers skip the network when no connection counts.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {

	private static String TAG = "WM.DownloadHelper: ";

	private static final int[] NETWORK_TYPES = { ConnectivityManager.TYPE_WIMAX,
	        ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };

	/**
	 * Downloads only when the target file is absent and a connection counts, and marks the item
	 * valid on success. The url is always rewritten to the local path unless an exception occurs,
	 * in which case it becomes null.
	 */
	public static void DownloadImage(Context context, String dirPath, ImageItem info) {
		InputStream in = null;
		OutputStream os = null;

		try {
			File out = new File(dirPath, info.getFileName());

			// An existing regular file is reused, so a picture already fetched is not downloaded
			// again.
			if ((!out.exists() || !out.isFile()) && Utils.HasInternet(context)) {
				Log.d(TAG, "downloading to " + out);

				in = (InputStream) new URL(info.getUrl()).getContent();
				os = new FileOutputStream(out);
				Utils.CopyStream(in, os);
				in.close();
				os.close();

				info.setValid(true);
			}

			info.setUrl(out.getAbsolutePath());
		} catch (Exception ex) {
			info.setUrl(null);
			if (os != null) {
				// os being non-null means the output file was created, so the partial file is
				// removed.
				new File(dirPath, info.getFileName()).delete();
			}
			Utils.LogException(TAG, "Exception while downloading file. Returning null.",
			        ex);
		} finally {
			Utils.CloseQuitly(in, os);
		}
	}

	/**
	 * Returns the target File whether or not the download succeeded or was attempted, so the file
	 * may be an older copy or may not exist.
	 */
	public static File DownloadXML(Context context, String dirPath, String filename,
	        String url) {
		InputStream in = null;
		OutputStream os = null;
		File out = new File(dirPath, filename);

		if (Utils.HasInternet(context)) {
			try {
				Log.d(TAG, "downloading to " + out);
				URL downloadUrl = new URL(url);
				URLConnection ucon = downloadUrl.openConnection();
				in = ucon.getInputStream();
				os = new FileOutputStream(out);

				Utils.CopyStream(in, os);

			} catch (Exception ex) {
				Utils.LogException(TAG,
				        "Exception while downloading xml. Returning null.", ex);
			} finally {
				Utils.CloseQuitly(in, os);
			}
		}

		return out;
	}

	public static List<File> GetFilesInFolder(String path, Comparator<File> comp) {

		File folder = new File(path);
		File[] list = folder.listFiles();
		// A null listFiles result, which happens when the folder is missing or is not a directory,
		// becomes an empty list.
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(list != null ? list : new File[0]));

		// A null comparator leaves the files in the order listFiles returned.
		if (comp != null) {
			Collections.sort(files, comp);
		}

		return files;
	}

	public static boolean HasInternet(Context context) {
		boolean wifiOnly = PreferenceReader.GetRestrictBackgroundData(context);

		ConnectivityManager manager = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nInfo;

		// With the Wi-Fi-only preference, only a Wi-Fi connection counts; otherwise any active
		// network does.
		if (wifiOnly) {
			nInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			nInfo = manager.getActiveNetworkInfo();
		}

		// available and connected
		if (nInfo != null && nInfo.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Copies in 1 KB chunks until end of stream and returns the total byte count.
	 */
	private static int CopyStream(InputStream is, OutputStream os) throws IOException {
		int total = 0;
		int count = 0;
		byte[] buffer = new byte[1024];

		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
			total += count;
		}

		return total;
	}

	/**
	 * Exceptions are collected and logged instead of thrown, so one failing close does not stop
	 * the remaining streams from closing.
	 */
	public static List<Exception> CloseQuitly(Closeable... streams) {
		List<Exception> exceptions = new ArrayList<Exception>();

		for (Closeable s : streams) {
			if (s != null) {
				try {
					s.close();
				} catch (Exception ex) {
					exceptions.add(ex);
					Utils.LogException(TAG, "Exception while closing stream.", ex);
				}
			}
		}

		return exceptions;
	}

	public static void LogException(String tag, String message, Exception ex) {
		Log.e(tag, message);
		Log.e(tag, ex.toString());
		ex.printStackTrace();
	}

	public static boolean IsLandscapeDefaultOrientation(Context context) {
		WindowManager windowManager = (WindowManager) context
		        .getSystemService(Context.WINDOW_SERVICE);

		Configuration config = context.getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		// The natural orientation is landscape when 0/180 rotation reports landscape, or when
		// 90/270 rotation reports portrait.
		if (
		// we are in ROTATION_0 but in landscape mode
		((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		        ||
		        // we are in ROTATION_90 but in portrait mode
		        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return true;
		}

		return false;
	}

	private static Pair<Integer, Integer> ParseDimensions(String resolution) {
		Pair<Integer, Integer> result = new Pair<Integer, Integer>(0, 0);
		// For example, "1920x1080" or "1920X1080" gives (1920, 1080); any other shape or a
		// non-numeric part gives (0, 0).
		String[] vals = resolution.split("[xX]");

		if (vals != null && vals.length == 2) {
			try {
				int w = Integer.parseInt(vals[0]);
				int h = Integer.parseInt(vals[1]);
				result = new Pair<Integer, Integer>(w, h);
			} catch (Exception ex) {

			}
		}

		return result;
	}

	public static String GetOptimalImageSize(Context context) {
		String result = null;

		Resources res = context.getResources();
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager windowManager = (WindowManager) context
		        .getSystemService(Context.WINDOW_SERVICE);
		
		final int rotation = windowManager.getDefaultDisplay().getRotation();
		final boolean is90Rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		
		windowManager.getDefaultDisplay().getMetrics(dm);		
		
		// The unrotated width, or the rotated height, is doubled; a 720x1280 display at rotation 0
		// needs 1440x1280.
		int width = dm.widthPixels * (is90Rotated ? 1 : 2);
		int height = dm.heightPixels * (!is90Rotated ? 1 : 2);

		for (String rez: res.getStringArray(R.array.image_size_vals)) {
			result = rez;
			
			Pair<Integer, Integer> rezDimensions = ParseDimensions(rez);
			
			// Picks the first entry that covers both dimensions, or the first whose height is 1080
			// even if it is too small. If neither occurs, the last entry is returned, and an empty
			// array returns null.
			if ((rezDimensions.first >= width && rezDimensions.second >= height) || rezDimensions.second == 1080) {
				break;
			}			
		}
		
		return result;
	}
}
