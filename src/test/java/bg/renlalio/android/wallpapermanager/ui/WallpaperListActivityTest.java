/*
 * Tests WallpaperListActivity end to end. Its back control is hidden and its settings control
 * starts SettingsActivity. Clicking an item starts the update service with that item's path.
 * Refresh lists a newly added picture, and clear empties both the list and the cache and shows the
 * empty view.
 */
package bg.renlalio.android.wallpapermanager.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.awt.Color;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WallpaperListActivityTest extends BingTestBase {

    @Test
    public void theOlderListScreenListsSetsRefreshesAndClears() throws Exception {
        // With updates off the launch starts no service, so the next started service comes from
        // the item click.
        setPref("update_wallpaper", false);
        addPicture("Red Lake", 1, Color.RED);
        WallpaperListActivity activity = Robolectric.buildActivity(WallpaperListActivity.class,
                new Intent(context, WallpaperListActivity.class)).setup().get();
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
        activity.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Red Lake", ((ImageItem) list.getItemAtPosition(0)).getCopyright());
        // Clicking the row starts the service with the item's path, which
        // assertStartedServiceSetsWallpaper then runs and checks.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertStartedServiceSetsWallpaper(((ImageItem) list.getItemAtPosition(0)).getUrl());

        ViewGroup buttons = activity.findViewById(R.id.buttons);
        addPicture("Green Hill", 0, Color.GREEN);
        buttons.getChildAt(0).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // Two images plus metadata.xml.
        assertEquals(3, cacheDir().list().length);

        buttons.getChildAt(1).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Clear removes every cache file, metadata.xml included.
        assertEquals(0, cacheDir().list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
