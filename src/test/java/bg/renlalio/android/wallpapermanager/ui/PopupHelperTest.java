/*
 * Tests the popup that a long press on a list row opens. The popup is placed at the touched
 * height, dims the window through the root view's overlay, and closes together with the dim on a
 * tap elsewhere, a scroll or another long press. Its set button starts the update service with the
 * item's path, and its export button copies the file to Pictures/WallpaperManager, sends a media
 * scanner broadcast and inserts a MediaStore row.
 */
package bg.renlalio.android.wallpapermanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewOverlay;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageExporter;
import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.awt.Color;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public class PopupHelperTest extends BingTestBase {

    private MainActivity activity;
    private ListView list;

    private void launch() throws Exception {
        // With updates off the launch starts no service, so the next started service is the one
        // the popup's set button starts.
        setPref("update_wallpaper", false);
        addPicture("Red Lake", 0, Color.RED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = activity.findViewById(R.id.list);
    }

    private boolean dimmed() {
        // The dim is drawn on the root view's overlay, so a non-empty overlay means dimmed.
        ViewOverlay overlay = activity.getWindow().getDecorView().getRootView().getOverlay();
        return !ReflectionHelpers.<Boolean>callInstanceMethod(overlay, "isEmpty");
    }

    /** Touches the first row at y 20 and long-presses it; answers the popup. */
    private PopupWindow longPressFirstImage() throws Exception {
        long now = SystemClock.uptimeMillis();
        // A down and then a cancel at (10, 20) record the touch point without causing a click, and
        // the long-click listener is then called directly.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 20, 0));
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        PopupWindow popup = shadowOf((Application) context).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(dimmed());
        return popup;
    }

    @Test
    public void setStartsTheServiceWithThePathAndTheWallpaperIsSet() throws Exception {
        launch();
        PopupWindow popup = longPressFirstImage();
        int[] location = new int[2];
        list.getLocationInWindow(location);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup's top is placed at the touched y in window coordinates, that is the list's own
        // y plus 20.
        assertEquals(location[1] + 20, at.y);

        popup.getContentView().findViewById(R.id.button_set).performClick();
        // Set closes the popup before the service runs.
        assertFalse(popup.isShowing());
        assertStartedServiceSetsWallpaper(((ImageItem) list.getItemAtPosition(0)).getUrl());
    }

    @Test
    public void aTapOnTheScreenAScrollOrAnotherLongPressClosesThePopupAndTheDim() throws Exception {
        // A second picture gives the list more than one row.
        addPicture("Green Hill", 1, Color.GREEN);
        launch();
        PopupWindow popup = longPressFirstImage();
        activity.findViewById(R.id.main_view).performClick();
        assertFalse(popup.isShowing());
        assertFalse(dimmed());

        popup = longPressFirstImage();
        // A scroll of a single pixel is enough to close the popup and remove the dim.
        list.scrollListBy(1);
        assertFalse(popup.isShowing());
        assertFalse(dimmed());

        popup = longPressFirstImage();
        // A new long press closes the popup that is still open.
        longPressFirstImage();
        assertFalse(popup.isShowing());
    }

    @Test
    public void exportCopiesTheImageToPicturesAndTellsTheMediaStore() throws Exception {
        launch();
        PopupWindow popup = longPressFirstImage();
        ImageItem item = (ImageItem) list.getItemAtPosition(0);
        popup.getContentView().findViewById(R.id.button_export).performClick();

        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "WallpaperManager/" + item.getFileName());
        // The export copies the file unchanged, so both have the same length.
        assertEquals(new File(item.getUrl()).length(), exported.length());
        Intent scan = shadowOf((Application) context).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan broadcast carries the exported file's path.
        assertEquals(exported.getAbsolutePath(), scan.getData().getPath());
        ShadowContentResolver.InsertStatement row = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The MediaStore row is dated with the item's date, not the time of export.
        assertEquals(item.getDate().getTime(), row.getContentValues().getAsLong(MediaStore.Images.Media.DATE_TAKEN).longValue());
        // The thumbnail's decode gives the mime type; Robolectric's BitmapFactory leaves it null.
        assertTrue(row.getContentValues().containsKey(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(item.getMimeType(), row.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Exporting null returns false.
        assertFalse(new ImageExporter(activity).export(null));
    }
}
