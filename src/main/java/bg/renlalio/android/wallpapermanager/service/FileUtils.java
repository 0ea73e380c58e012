/*
 * Static helpers for downloading remote files into local storage, copying and listing files,
 * closing streams, logging, checking connectivity and choosing an image size from the screen. The
 * download and copy methods each open a pair of streams, pump them through copyStream and release
 * both in a finally block via closeQuietly. A failure is logged and never thrown to the caller.
 * Network reads are gated by isOnline, which depends on the background-restriction preference.
 */
package bg.renlalio.android.wallpapermanager.service;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {
    /**
     * Copies in 1024-byte chunks until read returns -1 and returns the byte count. For example, a
     * 2500-byte source is written as 1024 + 1024 + 452 and yields 2500. Neither stream is closed
     * here; the callers own them.
     */
    private static int copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        int totalLength = 0;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
            totalLength += length;
        }

        return totalLength;
    }

    /**
     * The target File is returned whether or not anything was written. When offline it is never
     * touched, and when the download throws, the error is only logged and whatever the attempt
     * left on disk stays in place.
     */
    public static File downloadFile(Context context, String path, String name, String urlStr) {
        File file = new File(path, name);

        if (FileUtils.isOnline(context)) {
            InputStream is = null;
            OutputStream os = null;

            try {
                Log.d("WM.DownloadHelper: ", "downloading to " + file);
                is = new URL(urlStr).openConnection().getInputStream();
                os = new FileOutputStream(file);
                copyStream(is, os);
            } catch (Exception e) {
                logError("WM.DownloadHelper: ", "Exception while downloading xml. Returning null.", e);
            } finally {
                closeQuietly(is, os);
            }
        }

        return file;
    }

    /**
     * Without a comparator the order is whatever File.listFiles gives. The result is a new
     * ArrayList, so the caller can sort or change it; a folder that can't be listed gives it empty.
     */
    public static List<File> listSortedFiles(String dir, Comparator<File> comparator) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        ArrayList<File> fileList = new ArrayList<>(Arrays.asList(files != null ? files : new File[0]));
        if (comparator != null) {
            Collections.sort(fileList, comparator);
        }

        return fileList;
    }

    /**
     * Null arguments are skipped, so streams that were never opened can be passed. A failure on
     * one close does not stop the rest; each exception is logged and collected, and an empty
     * result means every close succeeded.
     */
    public static List<Exception> closeQuietly(Closeable... closeableStreams) {
        List<Exception> exceptions = new ArrayList<>();
        for (Closeable closeable : closeableStreams) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    exceptions.add(e);
                    logError("WM.DownloadHelper: ", "Exception while closing stream.", e);
                }
            }
        }

        return exceptions;
    }

    /**
     * The result is left in item rather than returned. A fresh download sets the url to the local
     * absolute path and marks the item valid, and any exception sets the url to null and deletes
     * what the download wrote. The early return changes only the url and leaves validity as it was.
     */
    public static void downloadWallpaper(Context context, String path, ImageItem item) {
        InputStream is = null;
        OutputStream os = null;

        try {
            File file = new File(path, item.getFileName());

            // An existing file or no connection: point the item at the local file
            if ((file.exists() && file.isFile()) || !FileUtils.isOnline(context)) {
                item.setUrl(file.getAbsolutePath());
                return;
            }

            Log.d("WM.DownloadHelper: ", "downloading to " + file);
            is = (InputStream) new URL(item.getUrl()).getContent();
            os = new FileOutputStream(file);

            copyStream(is, os);
            // The streams are closed before the item is marked valid, so a failing close goes to
            // the catch block and the item is not reported valid.
            is.close();
            os.close();
            item.setValid(true);
            item.setUrl(file.getAbsolutePath());
        } catch (Exception e) {
            item.setUrl(null);
            // A download that broke off leaves no partial file to be taken as the image later
            if (os != null) {
                new File(path, item.getFileName()).delete();
            }
            logError("WM.DownloadHelper: ", "Exception while downloading file. Returning null.", e);
        } finally {
            closeQuietly(is, os);
        }
    }

    /**
     * Does nothing when either file is null. Errors while opening or copying are only logged, so
     * the caller cannot tell whether the copy happened.
     */
    public static void copyFile(File source, File destination) {
        FileInputStream is = null;
        FileOutputStream os = null;

        if (source != null && destination != null) {
            try {
                is = new FileInputStream(source);
                os = new FileOutputStream(destination);

                copyStream(is, os);
            } catch (Exception e) {
                logError("WM.DownloadHelper: ", "Cannot copy file to " + destination.getAbsolutePath() + ".", e);
            } finally {
                closeQuietly(is, os);
            }
        }
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Writes the message and the exception text as two separate error entries, and also prints the
     * stack trace to standard error.
     */
    public static void logError(String tag, String msg, Exception e) {
        Log.e(tag, msg);
        Log.e(tag, e.toString());
        e.printStackTrace();
    }

    /**
     * With background restriction on, only the Wi-Fi network counts, so a device on mobile data
     * reports offline. Otherwise the active network is used. A missing network gives false.
     */
    public static boolean isOnline(Context context) {
        boolean restrictBackground = Prefs.isRestrictBackground(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = restrictBackground ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Walks image_size_vals in order and returns the first entry that the screen fits within, or
     * the first with height 1080. If nothing matches, the last entry is returned, and an empty
     * array gives null.
     */
    public static String findImageSize(Context context) {
        Resources res = context.getResources();
        ImageSize screenSize = getScreenSize(context);

        String[] imageSizes = res.getStringArray(R.array.image_size_vals);
        String size = null;
        for (String imageSizeStr: imageSizes) {
            size = imageSizeStr;
            ImageSize imageSize = ImageSize.parse(imageSizeStr);
            if (screenSize.fitsWithin(imageSize) || imageSize.height == 1080) {
                break;
            }
        }

        return size;
    }

    /**
     * Rotation 90 or 270 counts as landscape. Portrait doubles the width and landscape doubles the
     * height. For example, a 1080x1920 portrait screen gives 2160x1920, while the same screen in
     * landscape reports 1920x1080 and gives 1920x2160.
     */
    public static ImageSize getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        boolean isLandscape = false;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) {
            isLandscape = true;
        }

        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels * (isLandscape ? 1 : 2);
        int height = dm.heightPixels * (isLandscape ? 2 : 1);

        return new ImageSize(width, height);
    }

    /**
     * Any failure to read the package info yields -1 instead of an exception.
     */
    public static int getVersionCode(Context context) {
        int version;
        try {
            version = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            version = -1;
        }

        return version;
    }
}
