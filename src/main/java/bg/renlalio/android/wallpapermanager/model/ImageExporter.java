/*
 * Copies an image's local file into an app-named folder under the shared Pictures directory, then
 * registers the copy with the media system both by a scan broadcast and by inserting a MediaStore
 * row carrying its date, MIME type and path.
 */
package bg.renlalio.android.wallpapermanager.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.service.FileUtils;

import java.io.File;

public class ImageExporter {

    private static final String LOG_ID = "WM.ImageExporter: ";

    private Context context;

    public ImageExporter(Context context) {
        this.context = context;
    }

    /**
     * Returns false for a null item or when any step throws, such as a null date or a failed copy;
     * otherwise true. The source file is opened from the item's url, so the url must be a local
     * path, as loadCached sets it.
     */
    public boolean export(ImageItem im) {
        boolean result = false;
        if (im != null) {
            result = true;
            try {
                Resources res = context.getResources();
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), res.getString(R.string.app_dir));
                // Creates the folder and any missing parents if needed; an existing folder is left
                // as is.
                dir.mkdirs();
                String fileName = im.getFileName();
                File newFile = new File(dir, fileName);
                FileUtils.copyFile(new File(im.getUrl()), newFile);

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(newFile));
                context.sendBroadcast(intent);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, im.getDate().getTime());
                values.put(MediaStore.Images.Media.MIME_TYPE, im.getMimeType());
                values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());

                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                FileUtils.logError(LOG_ID, "Cannot export file", e);
                result = false;
            }
        }
        return result;
    }
}
