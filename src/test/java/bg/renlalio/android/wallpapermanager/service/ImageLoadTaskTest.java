/*
 * Tests how ImageLoadTask ties an ImageView to its load. While a load runs, the view's drawable is
 * a TaskDrawable pointing at the task, and shouldLoad uses it to skip a repeat of the same path or
 * to cancel the old task for a new one. The second test checks that a picture larger than the row
 * is decoded at reduced size and that LruBitmapCache stores it under its path, counting its size
 * in kilobytes.
 */
package bg.renlalio.android.wallpapermanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ImageLoadTaskTest extends BingTestBase {

    /**
     * Writes a blank JPEG of the given size and returns an item whose url is that local path, so
     * loading involves no network.
     */
    private ImageItem picture(String name, int width, int height) throws Exception {
        File file = new File(pictures.getRoot(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ImageItem item = new ImageItem();
        item.setUrl(file.getAbsolutePath());
        return item;
    }

    @Test
    public void aViewLoadingTheSamePathIsLeftAloneAndANewPathCancelsTheOldTask() throws Exception {
        ImageView view = new ImageView(context);
        ImageItem first = picture("first.jpg", 40, 30);
        ImageLoadTask.load(first, view, new ImageSize(40, 30), null);
        // No idle() has run yet, so the drawable is still the placeholder that links the view to
        // the running task.
        ImageLoadTask loading = ((TaskDrawable) view.getDrawable()).getTarget();

        // The same path returns false and leaves the running task alone.
        assertFalse(ImageLoadTask.shouldLoad(first.getUrl(), view));
        assertFalse(loading.isCancelled());
        // A different path returns true and cancels the task already bound to the view.
        assertTrue(ImageLoadTask.shouldLoad(picture("second.jpg", 40, 30).getUrl(), view));
        assertTrue(loading.isCancelled());
    }

    @Test
    public void picturesLargerThanTheRowAreDecodedReducedAndCachedByTheirSize() throws Exception {
        ImageSize rowSize = new ImageSize(100, 75);
        // A 400x100 picture loaded into a separate view with no cache; only the second view is
        // checked.
        ImageLoadTask.load(picture("wide.jpg", 400, 100), new ImageView(context), rowSize, null);
        ImageView view = new ImageView(context);
        ImageItem large = picture("large.jpg", 400, 300);
        LruBitmapCache cache = LruBitmapCache.create();
        ImageLoadTask.load(large, view, rowSize, cache);
        idle();

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A 400x300 picture against a 100x75 row comes out 200x150, halved once rather than shrunk
        // all the way to the row size.
        assertEquals(200, shown.getWidth());
        assertEquals(150, shown.getHeight());
        // The cache holds the same bitmap instance that is shown, keyed by the item's url.
        assertSame(shown, cache.get(large.getUrl()));
        LruCache<String, Bitmap> lru = ReflectionHelpers.getField(cache, "lru");
        // The LRU counts kilobytes rather than entries, rounded down by integer division: a bitmap
        // of 120000 bytes would count as 117.
        assertEquals(shown.getByteCount() / 1024, lru.size());
    }
}
